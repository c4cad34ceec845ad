/*
 * Labels the right humidity axis with the value truncated to a whole percent, so 99.9 reads as
 * "99%".
 */
package com.garranex.mobile.fragments.zones.details.telemetryChart

import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.IAxisValueFormatter

class HumidityAxisValueFormatter: IAxisValueFormatter {
    override fun getFormattedValue(value: Float, axis: AxisBase?) = "${value.toInt()}%"
}
