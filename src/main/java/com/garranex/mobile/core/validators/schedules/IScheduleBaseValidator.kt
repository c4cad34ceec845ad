package com.garranex.mobile.core.validators.schedules

import com.garranex.mobile.core.api.models.schedule.ScheduleDay
import com.garranex.mobile.core.api.models.schedule.ScheduleType

/**
 * Returns string resource ids rather than text. An empty list means the schedule passed every
 * check.
 */
interface IScheduleBaseValidator {
    /**
     * Validate device schedule
     * @param scheduleType schedule type
     * @param days schedule defined for week
     * @return List of validation error messages
     */
    fun validate(scheduleType: ScheduleType, days: List<ScheduleDay>): List<Int>
}
