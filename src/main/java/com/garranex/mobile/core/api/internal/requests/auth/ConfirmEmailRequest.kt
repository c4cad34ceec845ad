/*
 * Builds an email-confirmation request by creating an empty request and attaching a payload built
 * from the token and email.
 */
package com.garranex.mobile.core.api.internal.requests.auth

import com.garranex.mobile.core.api.internal.base.request.BaseRequest
import kotlinx.serialization.Serializable

@Serializable
class ConfirmEmailRequest : BaseRequest() {
    companion object Init {
        fun create(
            token: String,
            email: String
        ): ConfirmEmailRequest {
            val request: ConfirmEmailRequest = ConfirmEmailRequest()
            // The payload is assigned after construction, since the class takes no constructor
            // arguments.
            request.payload = ConfirmEmailRequestPayload(token, email)
            return request
        }
    }
}
