/*
 * Serializable, mutable settings for a house: working mode, smart localization and holiday flags,
 * four notification toggles, and a location range measured in meters.
 */
package com.garranex.mobile.core.api.models.house.configuration

import kotlinx.serialization.Serializable

@Serializable
data class HouseConfigurationModel(
    var workingMode: WorkingMode,
    var smartLocalization: Boolean,
    var holidayMode: Boolean,


    var notifyAboutLowBatteryState: Boolean,
    var notifyAboutOpenWindow: Boolean,
    var notifyAboutMissingTemperatureSensor: Boolean,
    var notifyAboutScheduleStart: Boolean,
    var locationHouseRangeInMeters: Double
)
