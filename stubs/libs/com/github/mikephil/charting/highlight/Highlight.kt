/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no package registry here
 * serves. Written from the app's own calls in fragments/zones/details/telemetryChart; it holds
 * only what those call.
 */
package com.github.mikephil.charting.highlight

/**
 * The entry LineChart highlights on touch: its values and the index of its data set in LineData.
 */
class Highlight(val x: Float, val y: Float, val dataSetIndex: Int)
