/*
 * Holds the three mutable address strings that a forward geocoding request carries as its
 * serializable payload.
 */
package com.garranex.mobile.core.api.internal.requests.location

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

@Serializable
data class ForwardGeocodingRequestPayload(
    var street: String,
    var city:String,
    var country:String
): IPayload
