/*
 * Serializable payload holding only the registration token that
 * RegisterDeviceForNotificationsRequest.create wraps.
 */
package com.garranex.mobile.core.api.internal.requests.house.notifications

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

@Serializable
data class RegisterDeviceForNotificationsRequestPayload(val registrationToken: String) : IPayload
