/*
 * Serializable payload pairing a notification identifier with a flag saying whether it was
 * accepted.
 */
package com.garranex.mobile.core.api.internal.requests.house.notifications

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

@Serializable
data class NotificationConfirmation(
    val notificationIdentifier: String,
    val isAccepted: Boolean
) : IPayload
