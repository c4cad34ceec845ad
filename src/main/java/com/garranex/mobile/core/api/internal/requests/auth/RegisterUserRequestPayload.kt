package com.garranex.mobile.core.api.internal.requests.auth

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

/**
 * Request payload for user registration
 */
@Serializable
data class RegisterUserRequestPayload(
    var email: String,
    var password: String,
    var confirmPassword: String,
) : IPayload
