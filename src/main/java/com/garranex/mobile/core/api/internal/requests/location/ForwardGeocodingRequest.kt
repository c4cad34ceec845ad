/*
 * Builds a serializable request whose payload holds the street, city and country of one address to
 * geocode.
 */
package com.garranex.mobile.core.api.internal.requests.location

import com.garranex.mobile.core.api.internal.base.request.BaseRequest
import kotlinx.serialization.Serializable

@Serializable
class ForwardGeocodingRequest : BaseRequest() {
    companion object Init {
        fun create(street:String, city:String, country:String): ForwardGeocodingRequest {
            val request = ForwardGeocodingRequest()
            // The payload is set after construction, because the constructor takes no arguments.
            request.payload = ForwardGeocodingRequestPayload(street = street, city = city, country = country)
            return request
        }
    }
}
