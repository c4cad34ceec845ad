/*
 * Builds a serializable house sync request carrying a payload for one house identifier.
 */
package com.garranex.mobile.core.api.internal.requests.house.sync

import com.garranex.mobile.core.api.internal.base.request.BaseRequest
import kotlinx.serialization.Serializable

@Serializable
public class HouseSyncRequest : BaseRequest() {
    public companion object Init {
        public fun create(houseIdentifier: String): HouseSyncRequest {
            return HouseSyncRequest().apply {
                // Modifications start empty but mutable, so callers can add entries after create
                // returns.
                this.payload = HouseSyncRequestPayload(houseIdentifier, mutableListOf())
            }
        }
    }
}
