/*
 * Updates the first zone whose name matches the request's zone name ignoring case, overwriting its
 * name, icon, stand-by and three temperatures from the change. With no match, the model is
 * returned unchanged.
 */
package com.garranex.mobile.core.api.client.house

import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.UpdateHouseZoneRequest
import com.garranex.mobile.core.api.models.house.HouseModel

internal class UpdateHouseZoneCallback(
    private val request: UpdateHouseZoneRequest,
) : (HouseModel) -> HouseModel {
    override fun invoke(it: HouseModel): HouseModel {
        val zone = it.zones.firstOrNull { z ->
            z.name.equals(request.houseZoneName, ignoreCase = true)
        }

        if (zone != null) {
            // Removing and then re-adding the zone moves it to the end of the zones list.
            it.zones.remove(zone)

            zone.name = request.change.houseZoneName
            zone.icon = request.change.houseZoneIcon
            zone.standBy = request.change.standBy
            zone.setTemperature = request.change.setTemperature
            zone.smartLocalizationTemperature = request.change.smartLocalizationTemperature
            zone.holidayModeTemperature = request.change.holidayModeTemperature

            it.zones.add(zone)
        }

        return it
    }
}
