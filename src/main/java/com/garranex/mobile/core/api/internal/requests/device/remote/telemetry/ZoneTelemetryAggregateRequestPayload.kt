/*
 * Serializable payload naming a house and a zone, with a Filter that carries the string time
 * range.
 */
package com.garranex.mobile.core.api.internal.requests.device.remote.telemetry

import com.garranex.mobile.core.api.internal.IPayload

import kotlinx.serialization.Serializable

@Serializable
data class ZoneTelemetryAggregateRequestPayload(
    val houseIdentifier: String,
    val zoneName: String,
    val filter: Filter
) : IPayload
