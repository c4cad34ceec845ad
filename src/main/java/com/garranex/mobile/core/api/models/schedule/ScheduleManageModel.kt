/*
 * A schedule being edited: its name, its type, and its day groups with their entries.
 */
package com.garranex.mobile.core.api.models.schedule

data class ScheduleManageModel(
    var name: String,
    var scheduleType: ScheduleType,
    var entries: List<ScheduleManageEntry>
)
