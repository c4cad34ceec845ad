/*
 * Turns an x-axis value, in minutes after the start date, back into a time of day for the axis
 * labels.
 */
package com.garranex.mobile.fragments.zones.details.telemetryChart

import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.garranex.mobile.core.api.models.schedule.ScheduleTime
import com.garranex.mobile.core.api.models.telemetry.ZoneTelemetryAggregate
import com.garranex.mobile.core.providers.extensions.DateTime
import java.util.Date

class DatetimeAxisValueFormatter(
    statsMap: MutableMap<Float, ZoneTelemetryAggregate>,
    startDate: Date
): IAxisValueFormatter {
    private val startDateEpoch: Long

    init {
        // The non-null assertion fails on an empty map; ChartDrawer.draw builds this formatter
        // only after checking that the map is not empty.
        val minTimestampStat = statsMap.values.minBy { it.timestamp }!!
        val minStatsDate = DateTime.convertUtcStringToDateInstance(minTimestampStat.timestamp)
        startDateEpoch = startDate.time
    }

    override fun getFormattedValue(value: Float, axis: AxisBase?): String {
        // Minutes become milliseconds added to the start date; with a midnight start, 180 gives
        // 03:00, read in the default time zone through Date's hour and minute getters.
        val timestampEpoch = startDateEpoch + (value * 1000 * 60).toLong()
        val date = Date(timestampEpoch)
        val scheduleTime = ScheduleTime(hours = date.hours, minutes = date.minutes)
        return DateTime.toUserTime(scheduleTime)
    }
}
