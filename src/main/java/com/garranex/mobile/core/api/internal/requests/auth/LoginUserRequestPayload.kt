/*
 * Holds login credentials, which kotlinx.serialization encodes as fields named email and password.
 */
package com.garranex.mobile.core.api.internal.requests.auth

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

@Serializable
data class LoginUserRequestPayload(
    var email: String,
    var password: String
) : IPayload
