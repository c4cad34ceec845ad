/*
 * Holds the list of device telemetry batches that a house telemetry response carries.
 */
package com.garranex.mobile.core.api.internal.requests.house.remote

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

@Serializable
internal data class HouseTelemetryResponsePayload(
    var telemetry: List<DeviceTelemetryBatch>
) : IPayload
