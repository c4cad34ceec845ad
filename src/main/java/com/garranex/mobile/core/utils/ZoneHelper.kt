/*
 * Picks a zone's target temperature from the house configuration by priority: holiday mode first,
 * then smart localization while the house is empty, then manual mode on any device, and otherwise
 * the current schedule value. Returns null when the house has no zone with the zone's name.
 */
package com.garranex.mobile.core.utils

import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.api.models.house.HouseZoneModel
import com.garranex.mobile.core.api.models.house.extensions.findZone
import com.garranex.mobile.fragments.zones.ZoneModel

object ZoneHelper {
    internal fun getSetTemperature(houseModel: HouseModel, zoneModel: ZoneModel): Double? {
        val config: HouseZoneModel = houseModel.findZone(zoneModel.name) ?: return null

        if (houseModel.configuration.holidayMode) {
            return config.holidayModeTemperature
        }

        return if (houseModel.configuration.smartLocalization && houseModel.isEmpty == true) {
            config.smartLocalizationTemperature
        } else if (zoneModel.telemetry?.anyDeviceIsManualMode == true) {
            config.setTemperature
        } else {
            config.schedule.getCurrentTemperature()
        }
    }
}
