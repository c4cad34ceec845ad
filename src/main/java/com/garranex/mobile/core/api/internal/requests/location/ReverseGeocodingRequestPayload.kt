/*
 * Holds a latitude and longitude pair as a serializable IPayload for a location request.
 */
package com.garranex.mobile.core.api.internal.requests.location

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

@Serializable
data class ReverseGeocodingRequestPayload(
    var latitude: Double,
    var longitude: Double
) : IPayload
