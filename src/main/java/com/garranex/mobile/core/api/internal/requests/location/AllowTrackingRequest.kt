/*
 * Builds a serializable request whose payload holds a single location-tracking consent flag.
 */
package com.garranex.mobile.core.api.internal.requests.location

import com.garranex.mobile.core.api.internal.base.request.BaseRequest
import kotlinx.serialization.Serializable

@Serializable
class AllowTrackingRequest : BaseRequest() {
    companion object Init {
        fun create(allowTracking: Boolean): AllowTrackingRequest {
            val request = AllowTrackingRequest()
            // The payload is set after construction, because the constructor takes no arguments.
            request.payload = AllowTrackingRequestPayload(allowTracking)
            return request
        }
    }
}
