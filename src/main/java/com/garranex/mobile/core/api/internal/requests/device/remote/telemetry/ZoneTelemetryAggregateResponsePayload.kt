package com.garranex.mobile.core.api.internal.requests.device.remote.telemetry

import com.garranex.mobile.core.api.internal.IPayload
import com.garranex.mobile.core.api.models.telemetry.ZoneTelemetryAggregate
import kotlinx.serialization.Serializable

/**
 * Payload holding the zone telemetry aggregates.
 */
@Serializable
internal data class ZoneTelemetryAggregateResponsePayload(
    var aggregates: List<ZoneTelemetryAggregate>
) : IPayload
