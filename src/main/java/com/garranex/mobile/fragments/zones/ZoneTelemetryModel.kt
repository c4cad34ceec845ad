/*
 * Serializable snapshot of one zone's telemetry; readings stay null when absent, and the
 * device-state flags default to false.
 */
package com.garranex.mobile.fragments.zones

import com.garranex.mobile.core.models.ErrorsFlag
import kotlinx.serialization.Serializable

/**
 * Only errorsFlags has no default, so kotlinx.serialization rejects input that lacks it.
 */
@Serializable
data class ZoneTelemetryModel(
    var temperature: Double? = null,
    var heaterTemperature: Double? = null,
    var humidity: Int? = null,
    var errorsFlags: List<ErrorsFlag>,
    var anyDeviceInStandBy: Boolean = false,
    var anyDeviceIsHeating: Boolean = false,
    var anyDeviceIsManualMode: Boolean = false,
    var hasTemperatureSensor: Boolean = false
)
