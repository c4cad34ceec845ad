/*
 * Pairs a house's temperature with its weather icon for the widget.
 */
package com.garranex.mobile.fragments.weatherWidget

import com.garranex.mobile.core.api.internal.requests.location.WeatherIcon

data class HouseWeatherData(val temperature: Double, val icon: WeatherIcon)
