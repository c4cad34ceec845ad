/*
 * Holds device telemetry as a raw JSON object inside the response payload.
 */
package com.garranex.mobile.core.api.internal.requests.device.remote.telemetry

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Telemetry accepts any JSON object shape.
 */
@Serializable
internal data class DeviceTelemetryResponsePayload(
    var telemetry: JsonObject,
) : IPayload
