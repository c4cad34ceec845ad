/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no package registry here
 * serves. Written from the app's own calls in fragments/zones/details/telemetryChart; it holds
 * only what those call.
 */
package com.github.mikephil.charting.utils

/**
 * A point in pixels; MarkerView.getOffset returns one.
 */
class MPPointF(var x: Float, var y: Float)
