/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no package registry here
 * serves. Written from the app's own calls in fragments/zones/details/telemetryChart; it holds
 * only what those call.
 */
package com.github.mikephil.charting.components

import android.graphics.Color
import com.github.mikephil.charting.formatter.IAxisValueFormatter

/**
 * What LineChart keeps for one axis. Labels are spread evenly from the minimum to the maximum;
 * a minimum or maximum left unset follows the data. Text size is in dp.
 */
abstract class AxisBase {
    var valueFormatter: IAxisValueFormatter? = null
    var gridColor = Color.GRAY
    var textSize = 10F
    var textColor = Color.BLACK

    var axisMinimum = 0F
        set(value) {
            field = value
            minimumSet = true
        }
    var axisMaximum = 0F
        set(value) {
            field = value
            maximumSet = true
        }

    private var minimumSet = false
    private var maximumSet = false
    internal var gridLinesEnabled = true
        private set
    internal var labelCount = 6
        private set

    fun setDrawGridLines(enabled: Boolean) {
        gridLinesEnabled = enabled
    }

    /** [force] is accepted as given: the labels are always evenly spaced from minimum to maximum. */
    fun setLabelCount(count: Int, force: Boolean) {
        // Only the lower bound of 2 applies here; MPAndroidChart also caps the count at 25.
        labelCount = count.coerceAtLeast(2)
    }

    /** The axis range: the values set, else the data's own; never empty. */
    internal fun range(values: List<Float>): Pair<Float, Float> {
        val min = if (minimumSet) axisMinimum else values.minOrNull() ?: 0F
        var max = if (maximumSet) axisMaximum else values.maxOrNull() ?: 1F
        if (max <= min) max = min + 1F
        return Pair(min, max)
    }

    internal fun labelValues(min: Float, max: Float) =
        (0 until labelCount).map { min + (max - min) * it / (labelCount - 1) }

    internal fun format(value: Float) =
        valueFormatter?.getFormattedValue(value, this) ?: "%.1f".format(value)
}
