/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no package registry here
 * serves. Written from the app's own calls in fragments/zones/details/telemetryChart; it holds
 * only what those call.
 */
package com.github.mikephil.charting.components

/**
 * The chart's legend switch. The stand-in draws no legend either way.
 */
class Legend {
    var isEnabled = true
}
