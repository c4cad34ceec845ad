/*
 * Serializable login response payload holding the access token, refresh token and user name as an
 * IPayload.
 */
package com.garranex.mobile.core.api.internal.requests.auth

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

@Serializable
data class LoginUserResponsePayload(
    var token: String,
    var refreshToken: String,
    var userName: String
) : IPayload {
    companion object
}
