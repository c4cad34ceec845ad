package com.garranex.mobile.core.providers.common.localization

/**
 * Converts temperatures to and from the unit currently set. Results from both normalize and
 * denormalize depend on that unit, so refreshCurrentUnit must run after the language changes.
 */
interface ITemperatureProvider {

    /**
     * Returns units as string.
     */
    val unitName: String

    /**
     * Returns available temperature range in current set unit.
     */
    val availableTemperatureRange: List<Int>

    /**
     * Returns input temperature normalized to current set unit.
     */
    fun denormalize(inputTemperature: Double): Double

    /**
     * Returns normalized input temperature as double in current set unit.
     */
    fun normalize(inputTemperature: Double): Double

    /**
     * Returns normalized input temperature as double
     * based on input unit normalized to current set unit.
     */
    fun normalize(
        unit: SupportedTemperatureUnit,
        inputTemperature: Double
    ): Double


    /**
     * Returns denormalized input temperature as double
     * based on input unit normalized to current set unit.
     */
    fun denormalize(
        unit: SupportedTemperatureUnit,
        inputTemperature: Double
    ): Double


    /**
     * Call this method on change of language to refresh the value of units.
     */
    suspend fun refreshCurrentUnit()

}
