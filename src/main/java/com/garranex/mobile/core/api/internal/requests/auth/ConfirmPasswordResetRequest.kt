/*
 * Serializable password reset confirmation request, built through its Init companion, which fills
 * the payload inherited from BaseRequest.
 */
package com.garranex.mobile.core.api.internal.requests.auth

import com.garranex.mobile.core.api.internal.base.request.BaseRequest
import kotlinx.serialization.Serializable

@Serializable
class ConfirmPasswordResetRequest : BaseRequest() {
    companion object Init {
        /**
         * Passes token, user name and password into the payload in that order, with no checks on
         * the values.
         */
        fun create(token: String, userName: String, password: String): ConfirmPasswordResetRequest {
            val req = ConfirmPasswordResetRequest()
            req.payload = ConfirmPasswordResetRequestPayload(token, userName, password)
            return req
        }
    }
}
