/*
 * Turns weekly schedule slots in a named time zone into one flat list of alternating week-second
 * offsets and temperatures in hundredths. convert groups slots by day, orders them and applies the
 * current zone offset, then shift wraps each point into one week and re-sorts.
 */
package com.garranex.mobile.core.api.internal.requests.device.local.schedule

import com.garranex.mobile.core.api.models.schedule.ScheduleDay
import com.garranex.mobile.core.api.models.schedule.ScheduleDayOfWeek
import com.garranex.mobile.core.api.models.schedule.ScheduleEntry
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import kotlin.math.roundToLong

internal object ScheduleConverter {
    private const val weekBeginSeconds = 0L
    private const val daySeconds = 24 * 60L * 60L
    private const val weekSeconds = 7L * daySeconds

    fun convert(
        logger: ILogger,
        days: List<ScheduleDay>,
        timeZone: String,
    ): List<Long> {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone))
        calendar.time = Date()

        // Both parts are milliseconds read at the current moment, so the daylight-saving share
        // reflects today's date for every slot.
        var offset = calendar[Calendar.ZONE_OFFSET] + calendar[Calendar.DST_OFFSET]

        // Zone offset in seconds, negated to move local times back to UTC
        if (offset != 0)
            offset = (offset / 1000) * -1

        logger.debug("Converting schedule using offset: $offset")

        val entries = days
            .groupBy { it.day }
            .map { (day, scheduleDays) -> Entry(day, scheduleDays.map { it.entry }.toMutableList()) }
            .sortedBy { it.day }

        val heatPoints = mutableListOf<HeatPoint>()

        entries.forEach { entry ->
            val dayOffset = weekBeginSeconds + (entry.day.value - 1) * daySeconds

            entry
                .slots
                .sortedBy { it.from.toSpan() }
                .forEach { slot ->
                    val selectedOffset = offset + (dayOffset + slot.from.toSpan())
                    // For example, 21.5 becomes 2150.
                    val temperature = (slot.temperature * 100).roundToLong()

                    heatPoints.add(HeatPoint(selectedOffset, temperature))
                }
        }

        return shift(heatPoints)
    }

    private fun shift(points: MutableList<HeatPoint>): List<Long> {
        points.forEach { point ->
            if (point.offset < weekBeginSeconds)
                point.offset += weekSeconds

            if (point.offset >= weekSeconds)
                point.offset -= weekSeconds
        }

        // Re-sorting is needed because wrapped points jump to the other end of the week, and each
        // point yields its offset followed by its temperature.
        return points
            .sortedBy { it.offset }
            .flatMap { listOf(it.offset, it.temperature) }
    }

    data class Entry(
        val day: ScheduleDayOfWeek,
        val slots: List<ScheduleEntry>,
    )

    data class HeatPoint(
        var offset: Long,
        val temperature: Long,
    )
}
