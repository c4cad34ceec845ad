/*
 * Builds a serializable request whose payload wraps a device registration token for notifications.
 */
package com.garranex.mobile.core.api.internal.requests.house.notifications

import com.garranex.mobile.core.api.internal.base.request.BaseRequest
import kotlinx.serialization.Serializable

@Serializable
class RegisterDeviceForNotificationsRequest : BaseRequest() {
    companion object Init {
        /**
         * The constructor takes no arguments, so the token reaches the request only through this
         * payload assignment.
         */
        fun create(registrationToken: String): RegisterDeviceForNotificationsRequest {
            val request = RegisterDeviceForNotificationsRequest()
            request.payload = RegisterDeviceForNotificationsRequestPayload(registrationToken)

            return request
        }
    }
}
