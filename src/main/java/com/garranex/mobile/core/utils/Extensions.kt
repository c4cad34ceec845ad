/*
 * Formats a temperature as a whole number, e.g. 21.5 becomes 22.
 */
package com.garranex.mobile.core.utils

import kotlin.math.roundToInt

fun Double.toTemperatureString(): String {
    return roundToInt().toString()
}
