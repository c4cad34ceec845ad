/*
 * Serializable zone reading with a timestamp, setpoint, ambient temperature and optional humidity.
 */
package com.garranex.mobile.core.api.models.telemetry

import kotlinx.serialization.Serializable

@Serializable
data class ZoneTelemetryAggregate(
    val timestamp: String,
    val temperatureSetpoint: Double,
    val temperatureAmbient: Double,
    val humidity: Double? = null,
)
