/*
 * Serializable request body that carries the single serial number DeviceTelemetryRequest.create
 * puts into its payload.
 */
package com.garranex.mobile.core.api.internal.requests.device.remote.telemetry

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

@Serializable
data class DeviceTelemetryRequestPayload(
    val serialNumber: String,
): IPayload
