/*
 * Orders house device models by type through compareValues, so null types come first, with the
 * same logic as DevicesByTypeComparator.
 */
package com.garranex.mobile.core.api.client.house.status

import com.garranex.mobile.core.api.models.house.HouseDeviceModel

internal class HouseTelemetryByTypeComparator: Comparator<HouseDeviceModel> {
    override fun compare(a: HouseDeviceModel, b: HouseDeviceModel): Int {
        return compareValues(a.type, b.type)
    }
}
