/*
 * Maps a zone's off switch, device presence and telemetry to one display state. Missing telemetry
 * or error flags count as false, so a zone with devices attached but no data is treated as not
 * heating.
 */
package com.garranex.mobile.core.utils

import com.garranex.mobile.core.models.ErrorsFlag
import com.garranex.mobile.fragments.zones.ZoneTelemetryModel

object ZoneStateResolver {

    fun resolve(
        standBy: Boolean, anyDeviceAttached: Boolean,
        telemetry: ZoneTelemetryModel?
    ): ZoneState {

        val isHeaterSensorMissing =
            telemetry?.errorsFlags?.contains(ErrorsFlag.HeaterSensorMissing) == true
        val isBatteryCriticalLevel =
            telemetry?.errorsFlags?.contains(ErrorsFlag.BatteryCriticalLevel) == true
        val anyDeviceInStandBy = telemetry?.anyDeviceInStandBy == true
        val anyDeviceIsHeating = telemetry?.anyDeviceIsHeating == true
        val anyDeviceIsManualMode = telemetry?.anyDeviceIsManualMode == true

        // The first match wins, so error flags outrank everything else. A switched-off zone with a
        // critical battery therefore reports BatteryCriticalLevel, and null telemetry with a
        // device attached gives HeatingOff.
        return when {
            isHeaterSensorMissing -> ZoneState.HeaterSensorMissing
            isBatteryCriticalLevel -> ZoneState.BatteryCriticalLevel
                standBy -> ZoneState.ZoneOff
            !anyDeviceAttached -> ZoneState.NoDevices
            anyDeviceInStandBy -> ZoneState.StandBy
            anyDeviceIsManualMode && anyDeviceIsHeating -> ZoneState.ManualHeatingOn
            !anyDeviceIsManualMode && anyDeviceIsHeating -> ZoneState.HeatingOn
            anyDeviceIsManualMode && !anyDeviceIsHeating -> ZoneState.ManualHeatingOff
            else -> ZoneState.HeatingOff
        }
    }

    enum class ZoneState {
        ZoneOff,
        NoDevices,
        StandBy,
        HeatingOn,
        HeatingOff,
        ManualHeatingOn,
        ManualHeatingOff,
        HeaterSensorMissing,
        BatteryCriticalLevel
    }
}
