/*
 * A serializable time of day in hours and minutes, with bounds of 0:00 and 23:59. It is built from
 * a Calendar's hour and minute, and converted to seconds since midnight for comparison and to text
 * for display.
 */
package com.garranex.mobile.core.api.models.schedule

import java.util.Calendar

import kotlinx.serialization.Serializable

@Serializable
data class ScheduleTime(
    var hours: Int,
    var minutes: Int,
) {
    companion object Constants {
        val min = ScheduleTime(0, 0)

        val max = ScheduleTime(23, 59)

        val max4User = ScheduleTime(0, 0)

        val max12User = 12

        val min12UserString = "AM"
        val max12UserString = "PM"

        fun fromCalendar(calendar: Calendar): ScheduleTime {
            return ScheduleTime(calendar[Calendar.HOUR_OF_DAY], calendar[Calendar.MINUTE])
        }
    }

    /**
     * Returns seconds since midnight, for example 9:30 gives 9*3600 + 30*60 = 34200.
     */
    fun toSpan(): Long {
        return hours * 3600L + minutes * 60L
    }

    fun isValid(): Boolean {
        // Valid spans run from 0 to 86340 (23:59), so 24:00, which gives 86400, fails.
        return !(toSpan() < min.toSpan() || toSpan() > max.toSpan())
    }

    override fun toString(): String {
        // Only minutes are padded: hours 9 and minutes 5 give "9:05".
        return "$hours:${minutes.toString().padStart(2, '0')}"
    }
}
