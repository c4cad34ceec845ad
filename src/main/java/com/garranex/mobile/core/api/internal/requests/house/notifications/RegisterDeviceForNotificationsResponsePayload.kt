/*
 * Carries one boolean accepted flag as the payload inside RegisterDeviceForNotificationsResponse.
 */
package com.garranex.mobile.core.api.internal.requests.house.notifications

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

@Serializable
internal data class RegisterDeviceForNotificationsResponsePayload(
    val accepted: Boolean
) : IPayload
