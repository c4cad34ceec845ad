/*
 * Serializable current-weather result; only isSuccessful is required, and the other fields default
 * to null or WeatherIcon.none when omitted.
 */
package com.garranex.mobile.core.api.internal.requests.location

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

@Serializable
data class GetCurrentWeatherResponsePayload(
    var isSuccessful: Boolean,
    var temperature: Double? = null,
    var humidity: Int? = null,
    var icon: WeatherIcon = WeatherIcon.none
) : IPayload
