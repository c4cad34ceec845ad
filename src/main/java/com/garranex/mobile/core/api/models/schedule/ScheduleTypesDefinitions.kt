/*
 * Holds the built-in schedule presets: a default day of three timed entries, and three
 * ScheduleManageModel layouts that group the week as all seven days, Monday to Friday plus
 * Saturday and Sunday on their own, or every day alone. Each group is tied to a string resource
 * name. The weekday group is built by removing Saturday and Sunday from
 * ScheduleDayOfWeek.values(), which keeps declaration order. Because this is an object, the
 * mutable entry list and the reassignable definitions are shared by every caller.
 */
package com.garranex.mobile.core.api.models.schedule

object ScheduleTypesDefinitions {
    /**
     * This must match a scheduleType present in definitions, or default throws
     * NoSuchElementException.
     */
    private val defaultType: ScheduleType = ScheduleType.AllWeek
    /**
     * Every preset in definitions uses this same name, so presets differ only by scheduleType and
     * their day groups.
     */
    private const val defaultName = "Schedule"
    /**
     * Used by the first and last entries of defaultEntries; the middle entry uses the higher
     * 294.15 value instead.
     */
    private const val defaultLowerTemp = 291.15

    /**
     * The entries run back to back from 0:00 to 6:00, 6:00 to 21:00 and 21:00 to 23:59, so the day
     * closes at 23:59 rather than wrapping to 0:00. Only the middle entry passes true to
     * ScheduleEntryOptions. Adding or removing items changes this single list for every caller.
     */
    val defaultEntries: MutableList<ScheduleEntry> = mutableListOf(
        ScheduleEntry(
            defaultLowerTemp,
            ScheduleTime(0, 0),
            ScheduleTime(6, 0),
            ScheduleEntryOptions(false)
        ),
        ScheduleEntry(
            294.15,
            ScheduleTime(6, 0),
            ScheduleTime(21, 0),
            ScheduleEntryOptions(true)
        ),
        ScheduleEntry(
            defaultLowerTemp,
            ScheduleTime(21, 0),
            ScheduleTime(23, 59),
            ScheduleEntryOptions(false)
        ),
    )

    /**
     * This is a var, so a replacement list must still contain an entry of defaultType for
     * default to work.
     */
    var definitions: List<ScheduleManageModel> = listOf(
        ScheduleManageModel(
            name = defaultName,
            scheduleType = ScheduleType.AllWeek,
            entries = listOf(
                ScheduleManageEntry(
                    days = ScheduleDayOfWeek.values().toList(),
                    stringResourceName = "schedule_monday_sunday"
                ),
            )
        ),
        ScheduleManageModel(
            name = defaultName,
            scheduleType = ScheduleType.WeekAndWeekend,
            entries = listOf(
                ScheduleManageEntry(
                    days = ScheduleDayOfWeek.values().toList().minus(listOf(
                        ScheduleDayOfWeek.Saturday,
                        ScheduleDayOfWeek.Sunday,
                    )),
                    stringResourceName = "schedule_monday_friday"
                ),
                ScheduleManageEntry(
                    days = listOf(ScheduleDayOfWeek.Saturday),
                    stringResourceName = "schedule_saturday"
                ),
                ScheduleManageEntry(
                    days = listOf(ScheduleDayOfWeek.Sunday),
                    stringResourceName = "schedule_sunday"
                ),
            )
        ),
        ScheduleManageModel(
            name = defaultName,
            scheduleType = ScheduleType.SeparateDays,
            entries = listOf(
                ScheduleManageEntry(
                    days = listOf(ScheduleDayOfWeek.Monday),
                    stringResourceName = "schedule_monday"
                ),
                ScheduleManageEntry(
                    days = listOf(ScheduleDayOfWeek.Tuesday),
                    stringResourceName = "schedule_tuesday"
                ),
                ScheduleManageEntry(
                    days = listOf(ScheduleDayOfWeek.Wednesday),
                    stringResourceName = "schedule_wednesday"
                ),
                ScheduleManageEntry(
                    days = listOf(ScheduleDayOfWeek.Thursday),
                    stringResourceName = "schedule_thursday"
                ),
                ScheduleManageEntry(
                    days = listOf(ScheduleDayOfWeek.Friday),
                    stringResourceName = "schedule_friday"
                ),
                ScheduleManageEntry(
                    days = listOf(ScheduleDayOfWeek.Saturday),
                    stringResourceName = "schedule_saturday"
                ),
                ScheduleManageEntry(
                    days = listOf(ScheduleDayOfWeek.Sunday),
                    stringResourceName = "schedule_sunday"
                ),
            )
        )
    )

    /**
     * This is recomputed on every read, so reassigning definitions changes the result at once. If
     * several models share defaultType, the one earliest in the list is returned.
     */
    val default: ScheduleManageModel
        get() = definitions.first { it.scheduleType == defaultType }
}
