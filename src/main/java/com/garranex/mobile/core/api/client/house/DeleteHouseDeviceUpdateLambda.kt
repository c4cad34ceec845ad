/*
 * Removes a device, matched by serial number ignoring case, from every zone of the house in place.
 */
package com.garranex.mobile.core.api.client.house

import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.DetachHouseZoneDeviceRequest
import com.garranex.mobile.core.api.models.house.HouseModel

internal class DeleteHouseDeviceUpdateLambda(private val request: DetachHouseZoneDeviceRequest) : (HouseModel) -> HouseModel {
    override fun invoke(house: HouseModel): HouseModel {
        val zones = house.zones
        for (zone in zones) {
            // Only the first match per zone is removed; zones without one are left untouched.
            zone.devices.find { it.deviceIdentifier.equals(request.serialNumber, true) }?.let {
                zone.devices.remove(it)
            }
        }
        return house
    }
}
