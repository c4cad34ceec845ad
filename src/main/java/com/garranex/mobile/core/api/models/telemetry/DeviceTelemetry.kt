/*
 * Holds one device telemetry reading as a serializable data class with mutable fields, where only
 * serialNumber is required and the rest default to null, and exposes the dryer flag as a
 * DryerInfo.
 */
package com.garranex.mobile.core.api.models.telemetry

import kotlinx.serialization.Serializable

@Serializable
data class DeviceTelemetry(
    var serialNumber: String,
    var fwVersion: String? = null,
    var timestamp: Long? = null,
    var batteryLevel: Int? = null,
    var errorsFlag: String? = null,
    var temperature: Double? = null,
    var humidity: Int? = null,
    var heaterTemperature: Double? = null,
    var state: Int? = null,
    var isEnabled: Int? = null,
    var isDryerOn: Long? = null,
    var isCalibrateOn: Int? = null,
    var isParentalControlOn: Int? = null,
    var isHeating: Int? = null,
    var heatingCoefficient: Double? = null,
    var manualMode: Int? = null,
    var powerUsage: Double? = null
) {
    /**
     * Builds a new DryerInfo on each call from the current isDryerOn value, which may be null.
     */
    fun dryerInfo(): DryerInfo{
        return DryerInfo(isDryerOn)
    }
}
