/*
 * Builds a serializable password reset request that carries the email in its payload.
 */
package com.garranex.mobile.core.api.internal.requests.auth

import com.garranex.mobile.core.api.internal.base.request.BaseRequest
import kotlinx.serialization.Serializable

@Serializable
class ResetPasswordRequest : BaseRequest() {
    companion object Init {
        /**
         * Passes the email on unchecked, so an empty or malformed address reaches the payload as
         * is.
         */
        fun create(email: String): ResetPasswordRequest {
            val request = ResetPasswordRequest()
            request.payload = ResetPasswordRequestPayload(email)
            return request;
        }
    }
}
