/*
 * Serializable delete-user response holding a payload, a response type and an HTTP status code,
 * all exposed through IPayloadContainer with the payload typed as DeleteUserResponsePayload.
 */
package com.garranex.mobile.core.api.internal.requests.userSettings

import com.garranex.mobile.core.api.internal.base.IPayloadContainer
import com.garranex.mobile.core.api.internal.base.response.BaseResponseType
import com.garranex.mobile.core.api.internal.base.response.HttpStatusCode
import kotlinx.serialization.Serializable

@Serializable
data class DeleteUserResponse(
    override var payload: DeleteUserResponsePayload,
    override var type: BaseResponseType,
    override var code: HttpStatusCode
) : IPayloadContainer<DeleteUserResponsePayload>
