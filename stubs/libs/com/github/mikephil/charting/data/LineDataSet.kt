/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no package registry here
 * serves. Written from the app's own calls in fragments/zones/details/telemetryChart; it holds
 * only what those call.
 */
package com.github.mikephil.charting.data

import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.drawable.Drawable
import com.github.mikephil.charting.components.YAxis

/**
 * One line of a LineChart: its entries (ascending by x) and how it is drawn. Widths, dash lengths
 * and text sizes are in dp.
 */
class LineDataSet(entries: List<Entry>, val label: String) {
    internal val entries: List<Entry> = entries.toList()

    /** How points are joined; only straight lines here. */
    enum class Mode { LINEAR }

    /**
     * Only LINEAR exists in this Mode, while MPAndroidChart's also has STEPPED, CUBIC_BEZIER and
     * HORIZONTAL_BEZIER.
     */
    var mode = Mode.LINEAR
    /**
     * Starts at 1 here, where MPAndroidChart's LineDataSet starts at 2.5.
     */
    var lineWidth = 1F
    var color = Color.DKGRAY
    /** Drawn under the line, clipped to it, when setDrawFilled(true). */
    var fillDrawable: Drawable? = null
    var highLightColor = Color.GRAY
    var highlightLineWidth = 1F
    /** Each entry's y is written above it when this is above 0. */
    var valueTextSize = 9F
    /** The y axis whose range places this line. */
    var axisDependency = YAxis.AxisDependency.LEFT
    /** Dash of the legend form; the stand-in draws no legend. */
    var formLineDashEffect: DashPathEffect? = null

    internal var circlesEnabled = true
        private set
    internal var filledEnabled = false
        private set
    internal var horizontalHighlightEnabled = true
        private set
    internal var verticalHighlightEnabled = true
        private set
    internal var dashEffect: FloatArray? = null
        private set

    fun setDrawCircles(enabled: Boolean) {
        circlesEnabled = enabled
    }

    fun setDrawFilled(enabled: Boolean) {
        filledEnabled = enabled
    }

    /** Sets both the horizontal and the vertical highlight line. */
    fun setDrawHighlightIndicators(enabled: Boolean) {
        horizontalHighlightEnabled = enabled
        verticalHighlightEnabled = enabled
    }

    fun setDrawHorizontalHighlightIndicator(enabled: Boolean) {
        horizontalHighlightEnabled = enabled
    }

    fun setDrawVerticalHighlightIndicator(enabled: Boolean) {
        verticalHighlightEnabled = enabled
    }

    /** Dashes the line: [lineLength] drawn, [spaceLength] left out, starting at [phase] (dp). */
    fun enableDashedLine(lineLength: Float, spaceLength: Float, phase: Float) {
        dashEffect = floatArrayOf(lineLength, spaceLength, phase)
    }
}
