/*
 * Replaces the schedule whose name matches the request name ignoring case with one built from the
 * change, and points every zone that used it at a copy. With no match, the model is returned
 * unchanged.
 */
package com.garranex.mobile.core.api.client.house

import com.garranex.mobile.core.api.internal.requests.house.modifications.schedule.ScheduleUpdateRequest
import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.api.models.schedule.Schedule

internal class UpdateHouseScheduleCallback(
    private val request: ScheduleUpdateRequest,
) : (HouseModel) -> HouseModel {
    override fun invoke(it: HouseModel): HouseModel {
        val currentSchedule = it.schedules.firstOrNull { s ->
            s.name.equals(request.name, ignoreCase = true)
        }

        if (currentSchedule != null) {
            val newSchedule = Schedule(
                request.change.name,
                false,
                request.change.days.toMutableList(),
                request.change.scheduleType,
            )

            // Removing and then adding moves the new schedule to the end of the list.
            it.schedules.remove(currentSchedule)
            it.schedules.add(newSchedule)

            // Zones using the old schedule get a copy of the new one
            it.zones.forEach { zone ->
                if (zone.schedule.name.equals(request.name, ignoreCase = true)) {
                    zone.schedule = newSchedule.copy()
                }
            }
        }

        return it
    }
}
