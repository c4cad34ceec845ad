package com.garranex.mobile.core.api.internal.requests.device.remote.telemetry

import com.garranex.mobile.core.api.internal.base.IPayloadContainer
import com.garranex.mobile.core.api.internal.base.response.BaseResponseType
import com.garranex.mobile.core.api.internal.base.response.HttpStatusCode
import kotlinx.serialization.Serializable

/**
 * Zone telemetry aggregate response that has the following structure:
 *
 * {
 *      "payload" : {...},
 *      "type" : ...,
 *      "code" : ...
 * }
 *
 */
@Serializable
internal data class ZoneTelemetryAggregateResponse(
    override var payload: ZoneTelemetryAggregateResponsePayload,
    override var type: BaseResponseType,
    override var code: HttpStatusCode
) : IPayloadContainer<ZoneTelemetryAggregateResponsePayload>
