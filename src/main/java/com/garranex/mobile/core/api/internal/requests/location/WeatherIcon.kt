/*
 * Lists weather icon identifiers as lowercase enum constants, with none declared first, so it has
 * ordinal zero.
 */
package com.garranex.mobile.core.api.internal.requests.location

enum class WeatherIcon {
    none,
    clear_day_2,
    clear_night_2,
    rain,
    snow,
    sleet,
    wind,
    fog,
    cloudy,
    partly_cloudy_day_2,
    partly_cloudy_night_2,
    hail,
    thunderstorm,
    tornado
}
