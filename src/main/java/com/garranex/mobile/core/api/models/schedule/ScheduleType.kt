/*
 * Three schedule layouts, each carrying a byte value separate from its ordinal.
 */
package com.garranex.mobile.core.api.models.schedule

enum class ScheduleType(val value: Byte) {
    AllWeek(0),
    WeekAndWeekend(1),
    SeparateDays(2),
}
