/*
 * Pairs a day of the week with one serializable schedule entry.
 */
package com.garranex.mobile.core.api.models.schedule

import kotlinx.serialization.Serializable

@Serializable
data class ScheduleDay(
    var day: ScheduleDayOfWeek,
    var entry: ScheduleEntry
    ) {
        companion object Init {
            /**
             * Builds an entry covering the whole day, from ScheduleTime's minimum to its maximum,
             * with options built from true.
             */
            fun default(temperature: Double): ScheduleEntry {
                return ScheduleEntry(
                    temperature,
                    ScheduleTime.Constants.min,
                    ScheduleTime.Constants.max,
                    ScheduleEntryOptions(true)
                )
            }
        }
}
