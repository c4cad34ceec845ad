/*
 * Removes the first zone whose name matches ignoring case, together with its devices; an unknown
 * name changes nothing.
 */
package com.garranex.mobile.core.api.client.house

import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.DetachHouseZoneRequest
import com.garranex.mobile.core.api.models.house.HouseModel

internal class DeleteHouseZoneUpdateLambda(private val request: DetachHouseZoneRequest) : (HouseModel) -> HouseModel {
    override fun invoke(house: HouseModel): HouseModel {
        val existingHouseZone = house.zones.find { it.name.equals(request.houseZoneName, true) }
        existingHouseZone?.let {
            house.zones.remove(it)
        }
        return house
    }
}
