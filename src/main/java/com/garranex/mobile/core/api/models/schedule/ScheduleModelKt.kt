/*
 * Maps how long a manual temperature command lasts to a device change mode, and builds default
 * schedules that cover every ScheduleDayOfWeek value.
 */
package com.garranex.mobile.core.api.models.schedule

import com.garranex.mobile.core.api.models.device.DeviceTemperatureChangeMode

/**
 * The mapping is exhaustive: each CommandLifetime maps to exactly one DeviceTemperatureChangeMode.
 */
fun CommandLifetime.toChangeMode() = when(this) {
    CommandLifetime.ScheduleChange -> DeviceTemperatureChangeMode.ManualScheduleAware
    CommandLifetime.GivenTime -> DeviceTemperatureChangeMode.ManualWithTimer
    CommandLifetime.UserEnd -> DeviceTemperatureChangeMode.Manual
}

/**
 * Returns one item per day, each holding the entry that ScheduleDay.Init.default builds for the
 * given temperature.
 */
fun createDefaultSchedule(temperature: Double = 294.15): List<ScheduleDay> {
    return ScheduleDayOfWeek.values().map { day ->
        ScheduleDay(day, ScheduleDay.Init.default(temperature))
    }
}

/**
 * Five entries per day from min to max, each ending where the next starts: 6:00, 8:00, 17:00 and
 * 23:00.
 */
fun createDefaultNewSchedule(): List<ScheduleDay> {
    // Returns five items per day, grouped day by day. The first entry starts at ScheduleTime.min
    // (0:00) and the last ends at ScheduleTime.max (23:59).
    return ScheduleDayOfWeek.values().flatMap { day ->
        listOf(
            ScheduleDay(day, ScheduleEntry(289.15, ScheduleTime.min, ScheduleTime(6, 0), ScheduleEntryOptions(true))),
            ScheduleDay(day, ScheduleEntry(294.15, ScheduleTime(6, 0), ScheduleTime(8, 0), ScheduleEntryOptions(true))),
            ScheduleDay(day, ScheduleEntry(291.15, ScheduleTime(8, 0), ScheduleTime(17, 0), ScheduleEntryOptions(true))),
            ScheduleDay(day, ScheduleEntry(294.15, ScheduleTime(17, 0), ScheduleTime(23, 0), ScheduleEntryOptions(true))),
            ScheduleDay(day, ScheduleEntry(289.15, ScheduleTime(23, 0), ScheduleTime.max, ScheduleEntryOptions(true))),
        )
    }
}
