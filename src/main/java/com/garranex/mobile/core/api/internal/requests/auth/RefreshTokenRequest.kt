/*
 * Builds a serializable refresh-token request by wrapping the user name and both tokens in a
 * payload set on the BaseRequest.
 */
package com.garranex.mobile.core.api.internal.requests.auth

import com.garranex.mobile.core.api.internal.IPayload
import com.garranex.mobile.core.api.internal.base.request.BaseRequest
import kotlinx.serialization.Serializable

@Serializable
class RefreshTokenRequest : BaseRequest() {

    companion object Init {
        fun create(userName: String, token: String, refreshToken: String): RefreshTokenRequest {
            // apply assigns payload and returns this same instance; this class sets payload
            // nowhere else, so the bare constructor leaves it to BaseRequest.
            return RefreshTokenRequest().apply {
                payload = RefreshTokenRequestPayload(
                    userName = userName,
                    token = token,
                    refreshToken = refreshToken
                )

            }
        }
    }
}
