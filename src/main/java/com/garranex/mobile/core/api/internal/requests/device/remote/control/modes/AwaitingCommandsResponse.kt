package com.garranex.mobile.core.api.internal.requests.device.remote.control.modes

import com.garranex.mobile.core.api.internal.base.IPayloadContainer
import com.garranex.mobile.core.api.internal.base.response.BaseResponseType
import com.garranex.mobile.core.api.internal.base.response.HttpStatusCode
import kotlinx.serialization.Serializable

/**
 * Property names are the serialized keys, and none has a default, so decoding fails unless
 * payload, type and code are all present.
 */
@Serializable
internal data class AwaitingCommandsResponse(
    override var payload: AwaitingCommandsResponsePayload,
    override var type: BaseResponseType,
    override var code: HttpStatusCode
) : IPayloadContainer<AwaitingCommandsResponsePayload>
