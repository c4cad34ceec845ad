/*
 * Holds the street, city, country and formatted address as a kotlinx-serializable payload; all
 * four fields are required, non-null and mutable.
 */
package com.garranex.mobile.core.api.internal.requests.location

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

@Serializable
data class ReverseGeocodingResponsePayload(
    var street: String,
    var city: String,
    var country: String,
    var formattedAddress: String
) : IPayload
