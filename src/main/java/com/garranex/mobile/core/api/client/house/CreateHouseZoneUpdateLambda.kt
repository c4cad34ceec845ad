/*
 * Adds a zone with no devices, a fixed 21 °C set of temperatures and the house's default schedule,
 * unless a zone with that name already exists.
 */
package com.garranex.mobile.core.api.client.house

import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.AttachHouseZoneRequest
import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.api.models.house.HouseZoneModel

internal class CreateHouseZoneUpdateLambda(private val request: AttachHouseZoneRequest) : (HouseModel) -> HouseModel {
    override fun invoke(house: HouseModel): HouseModel {
        // The name check ignores case, so "Kitchen" blocks adding "kitchen" and the call becomes a
        // no-op.
        if (house.zones.find { it.name.equals(request.houseZoneName, true) } == null) {
            // Throws unless exactly one schedule is marked default; this instance is shared with
            // the zone, not copied.
            val defaultSchedule = house.schedules.single { it.default }
            // Temperatures in kelvin (21 °C)
            house.zones.add(HouseZoneModel(
                    request.houseZoneName,
                    request.houseZoneIcon,
                    mutableListOf(),
                    false,
                    294.15,
                    294.15,
                    294.15,
                    defaultSchedule
            ))
        }
        return house
    }
}
