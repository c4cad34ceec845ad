/*
 * Serializable IPayload that holds a user name, a token and a refresh token, all as mutable
 * strings.
 */
package com.garranex.mobile.core.api.internal.requests.auth

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

@Serializable
data class RefreshTokenRequestPayload(
    var userName: String,
    var token: String,
    var refreshToken: String
) : IPayload
