/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no package registry here
 * serves. Written from the app's own calls in fragments/zones/details/telemetryChart; it holds
 * only what those call.
 */
package com.github.mikephil.charting.components

/**
 * A y axis of the chart: LineChart.axisLeft labels on the left, axisRight on the right.
 */
class YAxis : AxisBase() {
    /** Which y axis places a LineDataSet. */
    enum class AxisDependency { LEFT, RIGHT }
}
