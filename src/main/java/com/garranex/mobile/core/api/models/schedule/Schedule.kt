/*
 * Holds a named, serializable schedule of per-day temperature entries and finds the temperature in
 * force now by matching today's day and time against those entries.
 */
package com.garranex.mobile.core.api.models.schedule

import com.garranex.mobile.core.models.EcoType
import kotlinx.serialization.Serializable
import java.util.Calendar
import java.util.Date

@Serializable
data class Schedule(
    var name: String,
    var default: Boolean,
    var days: MutableList<ScheduleDay>,
    val scheduleType: ScheduleType,
) {
    /**
     * Uses the lowest entry temperature; with no days, null is passed to EcoType.fromTemperature.
     */
    fun ecoType(): EcoType =
        EcoType.fromTemperature(days.minByOrNull { it.entry.temperature }?.entry?.temperature)


    fun getCurrentTemperature(): Double? {

        val calendar = Calendar.getInstance().apply { time = Date() }
        val time = ScheduleTime.fromCalendar(calendar)
        val day = ScheduleDayOfWeek.fromCalendar(calendar)

        val daySchedules = days
            .filter { it.day == day }
            .map { it.entry }
            .sortedBy { it.from.toSpan() }

        // An entry is active from its start inclusive to its end exclusive; if entries overlap,
        // the earliest start wins.
        val currentEntry = daySchedules.firstOrNull {
            it.from.toSpan() <= time.toSpan() && it.to.toSpan() > time.toSpan()
        }

        return currentEntry?.temperature
    }

    companion object {
        fun empty() = Schedule("", false, mutableListOf(), ScheduleType.AllWeek)
    }
}
