/*
 * Wraps a StatusResponsePayload together with a response type and an HTTP status code, so that
 * status replies fit generic IPayloadContainer handling.
 */
package com.garranex.mobile.core.api.internal.requests.status

import com.garranex.mobile.core.api.internal.base.IPayloadContainer
import com.garranex.mobile.core.api.internal.base.response.BaseResponseType
import com.garranex.mobile.core.api.internal.base.response.HttpStatusCode
import kotlinx.serialization.Serializable

/**
 * The serialization plugin generates the serializer, so each property type, the enums included,
 * must itself be serializable.
 */
@Serializable
internal data class StatusResponse(
    override var payload: StatusResponsePayload,
    override var type: BaseResponseType,
    override var code: HttpStatusCode
) : IPayloadContainer<StatusResponsePayload>
