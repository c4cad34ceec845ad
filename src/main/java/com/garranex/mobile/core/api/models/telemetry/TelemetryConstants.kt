/*
 * Holds temperature bounds and a default, and converts a fractional heating coefficient to an
 * integer scaled by 100 and back.
 */
package com.garranex.mobile.core.api.models.telemetry

import kotlin.math.pow
import kotlin.math.round

object TelemetryConstants {
    const val temperatureMin = 233.15
    const val temperatureMax = 359.15
    const val defaultTemperature = 294.15

    private const val heatingCoefficientStep = 100.0


    fun getHeatingCoefficientLabels(): MutableList<String> {
        return mutableListOf("50", "60", "70", "80", "90", "100")
    }

    /**
     * Null counts as 1.0. The value is rounded to two decimals before scaling, so 0.756 becomes
     * 0.76 and then 76.
     */
    fun fromHeatingCoefficient(heatingCoefficient: Double?): Int {
        val value = heatingCoefficient ?: 1.0

        val precision = 2

        val power = 10.0.pow(precision)
        val rounded = round(value * power) / power

        return ((rounded) * heatingCoefficientStep).toInt()

    }

    fun toHeatingCoefficient(heatingCoefficient: Int): Double {
        return heatingCoefficient / heatingCoefficientStep
    }
}
