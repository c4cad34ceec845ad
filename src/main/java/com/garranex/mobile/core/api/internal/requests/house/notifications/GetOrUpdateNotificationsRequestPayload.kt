/*
 * Carries the house identifier and notification confirmations serialized as the request body; the
 * confirmation list may be null.
 */
package com.garranex.mobile.core.api.internal.requests.house.notifications

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

@Serializable
data class GetOrUpdateNotificationsRequestPayload(
    val houseIdentifier: String,
    val notificationConfirmations: List<NotificationConfirmation>?
): IPayload
