/*
 * Serializable data holder naming the external provider and the token it issued; both fields stay
 * mutable after construction.
 */
package com.garranex.mobile.core.api.internal.requests.auth

import com.garranex.mobile.core.api.internal.IPayload
import com.garranex.mobile.core.api.models.ExternalAuthProvider
import kotlinx.serialization.Serializable

@Serializable
data class ExternalRegisterUserRequestPayload(
    var provider: ExternalAuthProvider,
    var token: String
) : IPayload
