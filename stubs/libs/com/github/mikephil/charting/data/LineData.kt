/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no package registry here
 * serves. Written from the app's own calls in fragments/zones/details/telemetryChart; it holds
 * only what those call.
 */
package com.github.mikephil.charting.data

/**
 * The data sets a LineChart draws, in order.
 */
class LineData(vararg dataSets: LineDataSet) {
    /**
     * Takes only LineDataSet, where MPAndroidChart's LineData accepts any ILineDataSet.
     */
    internal val dataSets: List<LineDataSet> = dataSets.toList()

    /** Whether touching the chart highlights the nearest entry (and shows the chart's marker). */
    var isHighlightEnabled = true
}
