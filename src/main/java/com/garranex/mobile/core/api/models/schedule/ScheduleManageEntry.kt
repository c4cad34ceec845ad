/*
 * Groups weekdays under a string resource name, with entries defaulting to
 * ScheduleTypesDefinitions.defaultEntries.
 */
package com.garranex.mobile.core.api.models.schedule

data class ScheduleManageEntry (
    var days: List<ScheduleDayOfWeek>,
    var stringResourceName: String,
    var entries: MutableList<ScheduleEntry> = ScheduleTypesDefinitions.defaultEntries,
)
