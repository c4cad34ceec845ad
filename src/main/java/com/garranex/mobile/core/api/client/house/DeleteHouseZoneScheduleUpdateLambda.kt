/*
 * Resets a named zone's schedule to a copy of the house default, in place.
 */
package com.garranex.mobile.core.api.client.house

import com.garranex.mobile.core.api.internal.requests.house.modifications.schedule.ScheduleZoneRemoveRequest
import com.garranex.mobile.core.api.models.house.HouseModel

internal class DeleteHouseZoneScheduleUpdateLambda(private val request: ScheduleZoneRemoveRequest) : (HouseModel) -> HouseModel {
    override fun invoke(house: HouseModel): HouseModel {
        val zones = house.zones
        for (zone in zones) {
            if (zone.name.equals(request.zone, true)) {
                // Throws unless exactly one schedule is marked default; zones matching ignoring
                // case are each reset.
                zone.schedule = house.schedules.single { it.default }.copy()
            }
        }
        return house
    }
}
