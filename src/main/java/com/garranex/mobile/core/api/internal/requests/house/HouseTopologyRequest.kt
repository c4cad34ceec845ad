/*
 * Builds a serializable request through the companion factory, which attaches a default payload.
 */
package com.garranex.mobile.core.api.internal.requests.house

import com.garranex.mobile.core.api.internal.base.request.BaseRequest
import kotlinx.serialization.Serializable

@Serializable
internal class HouseTopologyRequest : BaseRequest() {
    companion object Init {
        fun create(): HouseTopologyRequest {
            val request = HouseTopologyRequest();
            // Each call creates its own payload instance, so requests never share payload state.
            request.payload = HouseTopologyRequestPayload();
            return request;
        }
    }
}
