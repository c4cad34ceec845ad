/*
 * Maps resolved zone and device states to an IconState holding a drawable, a text resource and an
 * optional tint, and also looks up zone icons by name. Both whens are expressions without else, so
 * adding a ZoneState or DeviceState value stops compilation until a mapping is added here. Only
 * the manual states carry a color; every other state leaves it null.
 */
package com.garranex.mobile.core.utils

import android.content.Context

import com.garranex.mobile.R
import com.garranex.mobile.core.models.iconsMap
import com.garranex.mobile.core.utils.DeviceStateResolver.DeviceState
import com.garranex.mobile.core.utils.ZoneStateResolver.ZoneState

object IconResolver {

    /**
     * The warning states (sensor missing, critical battery, standby, zone off, no devices) all
     * share the zone_warning drawable and differ only in their text.
     */
    fun getZoneStateIcon(context: Context, zoneState: ZoneState): IconState {
        return when (zoneState) {
            ZoneState.HeaterSensorMissing -> IconState(
                R.drawable.zone_warning,
                R.string.zone_details_heater_sensor_missing
            )
            ZoneState.BatteryCriticalLevel -> IconState(
                R.drawable.zone_warning,
                R.string.zone_details_battery_critical_level
            )
            ZoneState.StandBy -> IconState(
                R.drawable.zone_warning,
                R.string.zone_details_standby_on
            )
            ZoneState.ZoneOff -> IconState(
                R.drawable.zone_warning,
                R.string.zone_details_standby_on_for_zone
            )
            ZoneState.NoDevices -> IconState(
                R.drawable.zone_warning,
                R.string.zone_no_devices_toast
            )
            ZoneState.HeatingOn -> IconState(
                R.drawable.heating_on,
                R.string.zone_details_heating_on
            )
            // Only the manual states pass a color, looked up through TermaColors with the given
            // context; the remaining branches ignore context.
            ZoneState.ManualHeatingOn -> IconState(
                R.drawable.manual_on,
                R.string.zone_details_manual_on,
                TermaColors.getColor(context, R.color.terma_state_on_color)
            )
            ZoneState.ManualHeatingOff -> IconState(
                R.drawable.manual_off,
                R.string.zone_details_manual_off,
                TermaColors.getColor(context, R.color.terma_state_off_color)
            )
            ZoneState.HeatingOff -> IconState(
                R.drawable.heating_off,
                R.string.zone_details_heating_off
            )
        }
    }

    /**
     * Mirrors getZoneStateIcon for the smaller DeviceState set: warning states use device-specific
     * strings, while the heating and manual states reuse the zone_details strings.
     */
    fun getDeviceStateIcon(context: Context, deviceState: DeviceState): IconState {
        return when (deviceState) {
            DeviceState.HeaterSensorMissing -> IconState(
                R.drawable.zone_warning,
                R.string.device_heater_sensor_missing
            )
            DeviceState.BatteryCriticalLevel -> IconState(
                R.drawable.zone_warning,
                R.string.device_battery_critical_level
            )
            DeviceState.StandBy -> IconState(
                R.drawable.zone_warning,
                R.string.device_standby_on
            )
            DeviceState.HeatingOn -> IconState(
                R.drawable.heating_on,
                R.string.zone_details_heating_on
            )
            DeviceState.ManualHeatingOn -> IconState(
                R.drawable.manual_on,
                R.string.zone_details_manual_on,
                TermaColors.getColor(context, R.color.terma_state_on_color)
            )
            DeviceState.ManualHeatingOff -> IconState(
                R.drawable.manual_off,
                R.string.zone_details_manual_off,
                TermaColors.getColor(context, R.color.terma_state_off_color)
            )
            DeviceState.HeatingOff -> IconState(
                R.drawable.heating_off,
                R.string.zone_details_heating_off
            )
        }
    }

    /**
     * getValue throws for a name that is not a key of iconsMap, unless that map was built with a
     * default, so callers must pass a known icon name.
     */
    fun getZoneIcon(iconName: String): Int {
        return iconsMap.getValue(iconName)
    }
}
