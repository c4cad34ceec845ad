/*
 * Pairs one device's serial number with a free-form JSON telemetry object, serializable through
 * kotlinx.serialization.
 */
package com.garranex.mobile.core.api.internal.requests.house.remote

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class DeviceTelemetryBatch(
    var serialNumber: String,
    var telemetry: JsonObject
)
