/*
 * Models the delete-user request; create() builds one and fills the payload inherited from
 * BaseRequest.
 */
package com.garranex.mobile.core.api.internal.requests.userSettings

import com.garranex.mobile.core.api.internal.base.request.BaseRequest
import kotlinx.serialization.Serializable

@Serializable
class DeleteUserRequest : BaseRequest() {
    companion object Init {
        fun create(): DeleteUserRequest {
            val request = DeleteUserRequest()
            // The payload carries only a flag set to true.
            request.payload = DeleteUserRequestPayload(
                empty = true
            )

            return request
        }
    }
}
