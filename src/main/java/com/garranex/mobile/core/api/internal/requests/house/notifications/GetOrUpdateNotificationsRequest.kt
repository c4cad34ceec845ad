/*
 * Builds a serializable notifications request for one house by setting the payload inherited from
 * BaseRequest. The two factory methods differ only in the confirmation list they put in the
 * payload.
 */
package com.garranex.mobile.core.api.internal.requests.house.notifications

import com.garranex.mobile.core.api.internal.base.request.BaseRequest
import kotlinx.serialization.Serializable

@Serializable
class GetOrUpdateNotificationsRequest: BaseRequest() {
    companion object Init {
        fun create(houseIdentifier: String): GetOrUpdateNotificationsRequest =
            GetOrUpdateNotificationsRequest().apply {
                // Without confirmations, an empty list is sent rather than null, even though the
                // payload field allows null.
                this.payload = GetOrUpdateNotificationsRequestPayload(
                    houseIdentifier,
                    mutableListOf()
                )
            }

        /**
         * The caller's confirmations are passed into the payload as given.
         */
        fun create(houseIdentifier: String, confirmations: List<NotificationConfirmation>): GetOrUpdateNotificationsRequest =
            GetOrUpdateNotificationsRequest().apply {
                this.payload = GetOrUpdateNotificationsRequestPayload(
                    houseIdentifier,
                    confirmations
                )
            }
    }
}
