/*
 * Builds a serializable request carrying a latitude and longitude: the create factory constructs
 * an empty request, then assigns its payload.
 */
package com.garranex.mobile.core.api.internal.requests.location

import com.garranex.mobile.core.api.internal.IPayload
import com.garranex.mobile.core.api.internal.base.request.BaseRequest
import kotlinx.serialization.Serializable

@Serializable
class UpdateUserLocationRequest : BaseRequest() {
    companion object Init {
        fun create(latitude: Double, longitude: Double): UpdateUserLocationRequest {
            val request = UpdateUserLocationRequest()
            // Coordinates pass through unchecked, so out-of-range or NaN values reach the payload
            // as given.
            request.payload = UpdateUserLocationRequestPayload(latitude, longitude)
            return request
        }
    }
}
