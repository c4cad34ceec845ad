/*
 * Wraps a device telemetry result in a serializable response envelope carrying the payload,
 * response type and HTTP status.
 */
package com.garranex.mobile.core.api.internal.requests.device.remote.telemetry

import com.garranex.mobile.core.api.internal.base.IPayloadContainer
import com.garranex.mobile.core.api.internal.base.response.BaseResponseType
import com.garranex.mobile.core.api.internal.base.response.HttpStatusCode
import kotlinx.serialization.Serializable

/**
 * The property names payload, type and code are the serialized keys, and each overrides an
 * IPayloadContainer member.
 */
@Serializable
internal data class DeviceTelemetryResponse(
    override var payload: DeviceTelemetryResponsePayload,
    override var type: BaseResponseType,
    override var code: HttpStatusCode,
) : IPayloadContainer<DeviceTelemetryResponsePayload>
