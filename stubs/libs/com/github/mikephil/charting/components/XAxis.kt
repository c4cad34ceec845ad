/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no package registry here
 * serves. Written from the app's own calls in fragments/zones/details/telemetryChart; it holds
 * only what those call.
 */
package com.github.mikephil.charting.components

/**
 * The chart's x axis; its labels are drawn below the plot.
 */
class XAxis : AxisBase() {
    enum class XAxisPosition { BOTTOM }

    /**
     * Defaults to BOTTOM here, unlike MPAndroidChart, whose x axis defaults to TOP.
     */
    var position = XAxisPosition.BOTTOM
}
