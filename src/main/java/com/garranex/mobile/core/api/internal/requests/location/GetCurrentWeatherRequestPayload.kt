/*
 * Serializable, mutable latitude and longitude pair that create assigns as a weather request's
 * payload.
 */
package com.garranex.mobile.core.api.internal.requests.location

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

@Serializable
data class GetCurrentWeatherRequestPayload(
    var latitude: Double,

    var longitude: Double
): IPayload
