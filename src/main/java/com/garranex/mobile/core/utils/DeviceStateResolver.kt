/*
 * Turns one device's telemetry into a single display state, checking error flags first, then
 * standby, then manual mode combined with the heating flag.
 */
package com.garranex.mobile.core.utils

import com.garranex.mobile.core.api.models.telemetry.DeviceTelemetry
import com.garranex.mobile.core.models.ErrorsFlag

object DeviceStateResolver {
    enum class DeviceState {
        StandBy,
        HeatingOn,
        HeatingOff,
        ManualHeatingOn,
        ManualHeatingOff,
        HeaterSensorMissing,
        BatteryCriticalLevel
    }

    /**
     * Null telemetry gives no error flags, and isStandBy and isManualHeatingOn are both false, so
     * it resolves to HeatingOff.
     */
    fun resolve(telemetry: DeviceTelemetry?): DeviceState {
        val isHeaterSensorMissing =
            ErrorsFlagHelper.getErrorsFlag(telemetry?.errorsFlag).contains(
                ErrorsFlag.HeaterSensorMissing
            )
        val isBatteryCriticalLevel =
            ErrorsFlagHelper.getErrorsFlag(telemetry?.errorsFlag).contains(
                ErrorsFlag.BatteryCriticalLevel
            )
        val isStandBy = telemetry?.isEnabled == 0
        val isHeatingOn = telemetry?.isHeating == 1
        // Any non-null manualMode other than 3 counts as manual: manualMode 3 with isHeating 1
        // gives HeatingOn, while manualMode 0 with isHeating 1 gives ManualHeatingOn.
        val isManualHeatingOn = telemetry?.manualMode != null && telemetry.manualMode != 3

        // Branch order sets priority: a missing heater sensor wins over a critical battery, and
        // both win over standby.
        return when {
            isHeaterSensorMissing -> DeviceState.HeaterSensorMissing
            isBatteryCriticalLevel -> DeviceState.BatteryCriticalLevel
            isStandBy -> DeviceState.StandBy
            isManualHeatingOn && isHeatingOn -> DeviceState.ManualHeatingOn
            isManualHeatingOn && !isHeatingOn -> DeviceState.ManualHeatingOff
            !isManualHeatingOn && isHeatingOn -> DeviceState.HeatingOn
            else -> DeviceState.HeatingOff
        }
    }
}
