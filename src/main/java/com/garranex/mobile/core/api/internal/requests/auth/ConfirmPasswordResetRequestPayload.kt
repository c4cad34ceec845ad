/*
 * Holds the token, user name and password as a serializable payload, with fields left mutable.
 */
package com.garranex.mobile.core.api.internal.requests.auth

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

@Serializable
internal data class ConfirmPasswordResetRequestPayload(
    var token: String,
    var userName: String,
    var password: String
) : IPayload
