/*
 * Labels the left temperature axis with the value rounded to a whole number and the unit name
 * appended without a space, so 21.6 becomes 22 followed by the unit.
 */
package com.garranex.mobile.fragments.zones.details.telemetryChart

import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import kotlin.math.round

class TemperatureAxisValueFormatter(private val unit: String): IAxisValueFormatter {
    override fun getFormattedValue(value: Float, axis: AxisBase?) = "${round(value).toInt()}$unit"
}
