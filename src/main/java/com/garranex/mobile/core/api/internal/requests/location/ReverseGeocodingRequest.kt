/*
 * Builds reverse-geocoding requests: the Init factory creates an empty request, then sets its
 * inherited payload to the given coordinates.
 */
package com.garranex.mobile.core.api.internal.requests.location

import com.garranex.mobile.core.api.internal.IPayload
import com.garranex.mobile.core.api.internal.base.request.BaseRequest
import kotlinx.serialization.Serializable

@Serializable
class ReverseGeocodingRequest : BaseRequest() {

    companion object Init {
        fun create(
            latitude: Double,
            longitude: Double,
        ): ReverseGeocodingRequest {
            val req = ReverseGeocodingRequest()
            // The coordinates are passed by position with latitude first, so swapped arguments at
            // a call site go through unnoticed.
            req.payload = ReverseGeocodingRequestPayload(latitude, longitude)
            return req
        }
    }
}
