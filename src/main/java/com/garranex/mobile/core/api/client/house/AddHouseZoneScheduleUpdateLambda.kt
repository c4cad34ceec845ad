/*
 * Assigns a named house schedule to a zone, editing the house in place and returning it.
 */
package com.garranex.mobile.core.api.client.house

import com.garranex.mobile.core.api.internal.requests.house.modifications.schedule.ScheduleZoneAddRequest
import com.garranex.mobile.core.api.models.house.HouseModel

internal class AddHouseZoneScheduleUpdateLambda(private val request: ScheduleZoneAddRequest) : (HouseModel) -> HouseModel {
    override fun invoke(house: HouseModel): HouseModel {
        val zones = house.zones
        for (zone in zones) {
            if (zone.name.equals(request.zone, true)) {
                // single throws unless exactly one schedule matches the name ignoring case; the
                // zone gets a copy() rather than the shared list entry.
                zone.schedule = house.schedules.single { it.name.equals(request.name, true) }.copy()
            }
        }
        return house
    }
}
