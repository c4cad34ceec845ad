/*
 * Builds a current-weather request for a coordinate pair by wrapping latitude and longitude in a
 * payload object.
 */
package com.garranex.mobile.core.api.internal.requests.location

import com.garranex.mobile.core.api.internal.base.request.BaseRequest
import kotlinx.serialization.Serializable

@Serializable
internal class GetCurrentWeatherRequest: BaseRequest() {
    companion object Init {
        fun create(latitude: Double, longitude: Double): GetCurrentWeatherRequest {
            var request = GetCurrentWeatherRequest()
            // The payload is assigned to the inherited property after construction, with latitude
            // passed first and longitude second.
            request.payload = GetCurrentWeatherRequestPayload(latitude, longitude)
            return request
        }
    }
}
