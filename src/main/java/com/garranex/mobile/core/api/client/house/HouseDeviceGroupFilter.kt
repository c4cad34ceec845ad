/*
 * Predicate that matches devices by group identifier.
 */
package com.garranex.mobile.core.api.client.house

import com.garranex.mobile.core.api.models.house.HouseDeviceModel

private class HouseDeviceGroupFilter(private val deviceGroup: String): (HouseDeviceModel) -> Boolean {
    override fun invoke(device: HouseDeviceModel): Boolean {
        // The comparison is case-sensitive, and a device without a group never matches.
        return device.groupId != null && device.groupId.equals(this.deviceGroup, false)
    }
}
