/*
 * Holds a location lookup result as a serializable data class: a flag for whether a location was
 * found, plus its latitude and longitude as doubles.
 */
package com.garranex.mobile.core.api.internal.requests.location

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

@Serializable
data class ForwardGeocodingResponsePayload(
    var locationFound: Boolean,
    var latitude: Double,
    var longitude: Double
) : IPayload
