/*
 * Converts temperatures between a normalized Kelvin scale and the user's chosen unit, and derives
 * the selectable range in that unit. The unit is read from the user service on first use, by
 * blocking, and then cached. refreshCurrentUnit must be called to pick up a later change, since
 * the range, unitName and the overloads without a unit all go through the cache.
 */
package com.garranex.mobile.core.providers.common.localization

import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.services.IUserService
import kotlin.math.roundToInt
import kotlinx.coroutines.runBlocking
import org.kodein.di.Instance
import org.kodein.di.TT
import org.kodein.di.TypeReference

val SupportedTemperatureUnit.symbol: String
    get() = when (this) {
        SupportedTemperatureUnit.Celsius -> "\u2103"
        SupportedTemperatureUnit.Fahrenheit -> "\u2109"
    }

val SupportedTimeFormat.symbol: String
    get() = when (this) {
        SupportedTimeFormat.T24 -> "24"
        SupportedTimeFormat.T12 -> "12"
    }

class TemperatureProvider : ITemperatureProvider {
    private var currentUnit: SupportedTemperatureUnit? = null
    private val userService: IUserService by ServiceProvider.fetch.Instance(TT(object : TypeReference<IUserService>() {}), null)

    companion object Settings {
        // Bounds of the selectable range in Kelvin, before conversion to the user's unit.
        const val temperatureUserMin = 279
        const val temperatureUserMax = 301
    }

    private fun getCurrentUnit(): SupportedTemperatureUnit {
        if (currentUnit == null)
            // runBlocking holds the calling thread until the user service answers, which happens
            // only while nothing is cached.
            currentUnit = runBlocking { userService.getUserTemperatureUnit() }

        return currentUnit!!
    }

    override val availableTemperatureRange: List<Int>
        get() {
            val min = denormalize(temperatureUserMin.toDouble()).roundToInt()
            val max = denormalize(temperatureUserMax.toDouble()).roundToInt()
            // For example, 279 and 301 K round to 6..28 in Celsius and to 43..82 in Fahrenheit.
            // The list is ascending, with every whole degree in between.
            return (max downTo min).reversed().toList()
        }

    override val unitName: String get() = getCurrentUnit().symbol

    override fun denormalize(inputTemperature: Double) = denormalize(getCurrentUnit(), inputTemperature)
    override fun normalize(inputTemperature: Double) = normalize(getCurrentUnit(), inputTemperature)

    override fun denormalize(unit: SupportedTemperatureUnit, inputTemperature: Double): Double {
        var temperature = inputTemperature
        val offset = when (unit) {
            SupportedTemperatureUnit.Celsius -> 273.15
            SupportedTemperatureUnit.Fahrenheit -> {
                // Kelvin to Fahrenheit: 300 K becomes 540 before the offset, giving 80.33 °F.
                temperature = temperature * 9 / 5
                459.67
            }
        }
        return temperature - offset
    }

    override fun normalize(unit: SupportedTemperatureUnit, inputTemperature: Double) : Double {
        val normalizedTemperature: Double = when (unit) {
            SupportedTemperatureUnit.Celsius -> {
                val normalizedHeatingTemp = 273.15
                inputTemperature + normalizedHeatingTemp
            }

            // Inverse of denormalize: 68 °F gives (68 + 459.67) * 5 / 9 = 293.15 K, the same as 20
            // °C.
            SupportedTemperatureUnit.Fahrenheit -> {
                val normalizedHeatingTemp = 459.67
                (inputTemperature + normalizedHeatingTemp) * 5 / 9
            }
        }
        return normalizedTemperature
    }

    override suspend fun refreshCurrentUnit() { currentUnit = userService.getUserTemperatureUnit() }
}
