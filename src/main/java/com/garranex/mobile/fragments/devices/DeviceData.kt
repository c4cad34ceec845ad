/*
 * Wraps one device with its zone and optional latest telemetry as a non-header row of the device
 * group list, and turns that telemetry into display values. The battery icon and battery color
 * both read the level from telemetry and sort it into BatteryLevel ranges through one inclusive
 * range check. Expiry compares the telemetry timestamp with a time limit read from the
 * configuration provider on each call. With no telemetry, the icon is the empty one, the color is
 * the default one, and the device counts as not expired.
 */
package com.garranex.mobile.fragments.devices

import android.content.Context
import com.garranex.mobile.R
import com.garranex.mobile.core.api.models.house.HouseDeviceModel
import com.garranex.mobile.core.api.models.house.HouseZoneModel
import com.garranex.mobile.core.api.models.telemetry.DeviceTelemetry
import com.garranex.mobile.core.models.BatteryLevel
import com.garranex.mobile.core.providers.common.configuration.IConfigurationProvider
import com.garranex.mobile.core.providers.common.configuration.models.ConfigurationOption
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.extensions.DateTime
import com.garranex.mobile.core.utils.TermaColors
import com.garranex.mobile.fragments.devices.groupList.DeviceGroupsListItem
import org.kodein.di.generic.instance

data class DeviceData(
    var device: HouseDeviceModel,
    var zone: HouseZoneModel,
    var telemetry: DeviceTelemetry?
) : DeviceGroupsListItem {
    override val isHeader: Boolean
        get() = false

    fun getBatteryStatusImgResource(): Int {
        val level = telemetry?.batteryLevel
            ?: return R.drawable.battery_empty

        // Branches are tried top-down and both range ends are inclusive, so a level exactly equal
        // to High gets the high icon, not the medium one; a level outside Empty..Full falls to the
        // full icon.
        return when {
            isBetween(level, BatteryLevel.High, BatteryLevel.Full) -> R.drawable.battery_high
            isBetween(level, BatteryLevel.Medium, BatteryLevel.High) -> R.drawable.battery_medium
            isBetween(level, BatteryLevel.Low, BatteryLevel.Medium) -> R.drawable.battery_low
            isBetween(level, BatteryLevel.Empty, BatteryLevel.Low) ->  R.drawable.battery_empty
            else -> R.drawable.battery_full
        }
    }

    /**
     * Only levels from Empty through Low get the warning color; every other level, and missing
     * telemetry, gets the default color.
     */
    fun batteryColor(context: Context): Int {
        val batteryLevel = telemetry?.batteryLevel
        if (batteryLevel == null) {
            return TermaColors.getColor(context, R.color.terma_default_battery_color)
        }

        if (isBetween(batteryLevel, BatteryLevel.Empty, BatteryLevel.Low)) {
            return TermaColors.getColor(context, R.color.terma_empty_battery_color)
        }

        return TermaColors.getColor(context, R.color.terma_default_battery_color)
    }

    /**
     * Returns true when left.value <= value <= right.value.
     */
    private fun isBetween(value: Int, left: BatteryLevel, right: BatteryLevel) : Boolean {
        return value <= right.value && left.value <= value;
    }

    /**
     * The limit is resolved from the container and configuration on every call, and the option
     * must hold a whole number of seconds for toLong to succeed.
     */
    fun isExpired() : Boolean {
        if (this.telemetry != null) {
            val configurationProvider: IConfigurationProvider
                    by ServiceProvider.fetch.instance()

            val telemetryExpiredSecondsString = configurationProvider.getConfiguration(
                ConfigurationOption.APP_DEVICE_EXPIRATION_TIME.name
            ).toString()

            val telemetryExpiredSeconds = telemetryExpiredSecondsString.toLong()

            return DateTime.isExpired(this.telemetry!!.timestamp, telemetryExpiredSeconds)
        } else {
            return false
        }
    }
}
