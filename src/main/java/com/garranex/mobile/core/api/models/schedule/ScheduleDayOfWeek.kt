/*
 * Maps a Calendar's day to a Monday-first weekday whose value runs from 1 to 7.
 */
package com.garranex.mobile.core.api.models.schedule

import java.util.Calendar

enum class ScheduleDayOfWeek(val value: Byte) {
    Monday(1),
    Tuesday(2),
    Wednesday(3),
    Thursday(4),
    Friday(5),
    Saturday(6),
    Sunday(7);

    companion object {
        fun fromCalendar(calendar: Calendar): ScheduleDayOfWeek {
            val calendarDay = calendar.get(Calendar.DAY_OF_WEEK)

            // Calendar numbers Sunday as 1, so Calendar.MONDAY (2) gives index 1, which is Monday
            // with value 1.
            return arrayOf(
                Sunday, Monday, Tuesday, Wednesday,
                Thursday, Friday, Saturday
            )[calendarDay - 1]
        }
    }
}
