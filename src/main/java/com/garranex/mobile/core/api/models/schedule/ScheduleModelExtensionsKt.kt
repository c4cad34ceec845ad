/*
 * Builds editable models either from a stored schedule or from a model of another type. Both start
 * from the predefined definition whose type matches and copy it under the current name. They then
 * fill each group by looking only at its first day. toManageModel takes that day's entries from
 * the schedule, sorted by start hour. changeType takes the entries of the old group that contains
 * that day. Any group left empty gets the default entries.
 */
package com.garranex.mobile.core.api.models.schedule

/**
 * A non-null type replaces the schedule's own type. first throws NoSuchElementException when no
 * definition has that type.
 */
fun Schedule.toManageModel(type: ScheduleType? = null): ScheduleManageModel {
    return ScheduleTypesDefinitions.definitions.first { it.scheduleType == (type ?: scheduleType) }
        .copyWithOwnEntries(name)
        .apply {
            entries.forEach { scheduleManageEntry ->
                val listOfDays = scheduleManageEntry.days.first()

                // Each entry is copied. sortedBy compares hours only and is stable, so two entries
                // starting in the same hour keep their schedule order.
                scheduleManageEntry.entries = days
                    .filter { scheduleEntry ->
                        scheduleEntry.day == listOfDays
                    }
                    .map { scheduleEntry ->
                        scheduleEntry.entry.copy()
                    }
                    .sortedBy { scheduleEntry -> scheduleEntry.from.hours }
                    .toMutableList()

                // The list is empty when the schedule holds nothing for that day.
                if(scheduleManageEntry.entries.isNullOrEmpty()) {
                    scheduleManageEntry.entries = ScheduleTypesDefinitions.defaultEntries
                }
            }
        }
}

fun ScheduleManageModel.changeType(type: ScheduleType): ScheduleManageModel {
    return ScheduleTypesDefinitions.definitions.first { it.scheduleType == type }
        .copyWithOwnEntries(name)
        .apply {
            // Inside apply, this is the new model. The old model is reached through
            // this@changeType.
            val newList = this

            for (newEntry in newList.entries) {
                val dayInNewTypeEntry = newEntry.days.first()
                // Take the entries from the old model's group that contains the same day
                val oldScheduleEntry = this@changeType.entries.first { oldEntry -> oldEntry.days.any { day -> day == dayInNewTypeEntry } }

                newEntry.entries = oldScheduleEntry.entries.map { scheduleEntry -> scheduleEntry.copy() }.toMutableList()
                if(newEntry.entries.isNullOrEmpty()) {
                    newEntry.entries = ScheduleTypesDefinitions.defaultEntries
                }
            }
        }
}

// A definition's copy under the given name, with copies of its groups, so models never share groups with the definitions.
private fun ScheduleManageModel.copyWithOwnEntries(name: String) =
    copy(name = name, entries = entries.map { entry -> entry.copy() }.toMutableList())
