/*
 * Defines the serializable response envelope for house telemetry, which pairs the payload with a
 * response type and an HTTP status code.
 */
package com.garranex.mobile.core.api.internal.requests.house.remote

import com.garranex.mobile.core.api.internal.base.IPayloadContainer
import com.garranex.mobile.core.api.internal.base.response.BaseResponseType
import com.garranex.mobile.core.api.internal.base.response.HttpStatusCode
import kotlinx.serialization.Serializable

/**
 * Kotlinx serialization builds the serializer from these three constructor properties.
 */
@Serializable
internal data class HouseTelemetryResponse(
    override var payload: HouseTelemetryResponsePayload,
    override var type: BaseResponseType,
    override var code: HttpStatusCode
) : IPayloadContainer<HouseTelemetryResponsePayload>
