/*
 * Appends a new schedule built from the request to the house's schedule list and returns the same
 * house.
 */
package com.garranex.mobile.core.api.client.house

import com.garranex.mobile.core.api.internal.requests.house.modifications.schedule.ScheduleCreateRequest
import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.api.models.schedule.Schedule

internal class CreateHouseScheduleUpdateLambda(private val request: ScheduleCreateRequest) : (HouseModel) -> HouseModel {
    override fun invoke(house: HouseModel): HouseModel {
        // Days are copied into a new mutable list; no check is made for an existing schedule with
        // this name.
        house.schedules.add(Schedule(request.name, false, request.days.toMutableList(), request.scheduleType))
        return house
    }
}
