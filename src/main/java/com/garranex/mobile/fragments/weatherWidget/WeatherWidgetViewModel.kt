/*
 * Caches weather per house id in memory until clear() empties it; check isWeatherSetForHouse
 * before calling getWeatherForHouse.
 */
package com.garranex.mobile.fragments.weatherWidget

import android.app.Application

import com.garranex.mobile.view.components.TermaViewModel

class WeatherWidgetViewModel(application: Application) : TermaViewModel(application) {
    private val houseWeatherSetMap = mutableMapOf<String, HouseWeatherData>()

    fun setWeatherForHouse(houseId: String, weatherData: HouseWeatherData) {
        houseWeatherSetMap[houseId] = weatherData
    }

    fun getWeatherForHouse(houseId: String): HouseWeatherData {
        // The non-null assertion throws NullPointerException for an id that has no stored weather.
        return houseWeatherSetMap[houseId]!!
    }

    fun isWeatherSetForHouse(houseId: String): Boolean {
        return houseWeatherSetMap[houseId] != null
    }

    fun clear() {
        houseWeatherSetMap.clear()
    }
}
