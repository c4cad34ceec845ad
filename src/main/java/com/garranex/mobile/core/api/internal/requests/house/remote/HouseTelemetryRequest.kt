/*
 * Builds house telemetry requests through the companion's create function, which starts from the
 * no-argument constructor.
 */
package com.garranex.mobile.core.api.internal.requests.house.remote

import com.garranex.mobile.core.api.internal.base.request.BaseRequest
import kotlinx.serialization.Serializable

@Serializable
class HouseTelemetryRequest() : BaseRequest() {
    companion object Init {
        fun create(houseIdentifier: String): HouseTelemetryRequest {
            val request = HouseTelemetryRequest()
            // Sets the payload inherited from BaseRequest after construction, wrapping the house
            // identifier so the request carries it.
            request.payload = HouseTelemetryRequestPayload(houseIdentifier)
            return request
        }
    }
}
