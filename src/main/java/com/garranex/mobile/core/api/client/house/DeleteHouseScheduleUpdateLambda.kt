/*
 * Deletes a schedule by name and moves every zone that used it onto a copy of the default
 * schedule.
 */
package com.garranex.mobile.core.api.client.house

import com.garranex.mobile.core.api.internal.requests.house.modifications.schedule.ScheduleDeleteRequest
import com.garranex.mobile.core.api.models.house.HouseModel

internal class DeleteHouseScheduleUpdateLambda(private val request: ScheduleDeleteRequest) : (HouseModel) -> HouseModel {
    override fun invoke(house: HouseModel): HouseModel {

        // An unknown name makes find return null, so nothing changes.
        val schedule = house.schedules.find { it.name.equals(request.name, true) }
        schedule?.let {
            // Zones using the removed schedule fall back to the default one
            val defaultSchedule = house.schedules.single { it.default }
            val zones = house.zones
            for (zone in zones) {
                // Zones are matched by schedule name, since each holds its own copy rather than
                // the list instance.
                if (zone.schedule.name.equals(it.name, true)) {
                    zone.schedule = defaultSchedule.copy()
                }
            }
            // If the removed schedule was the default, zones got a copy of it and schedules no
            // longer holds a default.
            house.schedules.remove(it)
        }
        return house
    }
}
