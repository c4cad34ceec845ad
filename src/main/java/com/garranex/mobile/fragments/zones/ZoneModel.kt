/*
 * Mutable, serializable zone state: name, icon, whether a device is attached, stand-by flag, and
 * optional set temperature and telemetry.
 */
package com.garranex.mobile.fragments.zones

import kotlinx.serialization.Serializable

@Serializable
data class ZoneModel(
    var name: String,
    var icon: String,
    var isAnyDeviceAttached: Boolean,
    var standBy: Boolean,
    var setTemperature: Double?,
    var telemetry: ZoneTelemetryModel? = null
) {
    companion object {
        /**
         * Placeholder with blank strings, false flags, and no temperature or telemetry.
         */
        fun empty() = ZoneModel(name = "", icon = "", isAnyDeviceAttached = false, standBy = false, setTemperature = null, telemetry = null)
    }
}
