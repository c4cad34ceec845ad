/*
 * Maps each schedule type to its label string resource, and flattens an editable model back into
 * ScheduleDay items.
 */
package com.garranex.mobile.core.api.models.schedule

import com.garranex.mobile.R

val ScheduleType.translationLabel
    get() = when (this) {
        ScheduleType.AllWeek -> R.string.schedule_monday_sunday
        ScheduleType.WeekAndWeekend -> R.string.schedule_type_week_and_weekend
        ScheduleType.SeparateDays -> R.string.schedule_type_separate_days
    }

/**
 * A group with days Monday and Tuesday and two entries yields four items, ordered by group, then
 * by day, then by entry.
 */
fun ScheduleManageModel.getScheduleDays() : List<ScheduleDay> {
    val scheduleEntries = mutableListOf<ScheduleDay>()
    for (entry in entries) {
        for (day in entry.days) {
            for (scheduleEntry in entry.entries) {
                scheduleEntries.add(ScheduleDay(day, scheduleEntry))
            }
        }
    }

    return scheduleEntries
}
