/*
 * Wraps one NotificationAggregate as the IPayload carried by GetOrUpdateNotificationsResponse.
 */
package com.garranex.mobile.core.api.internal.requests.house.notifications

import com.garranex.mobile.core.api.internal.IPayload
import com.garranex.mobile.core.api.models.house.notifications.NotificationAggregate
import kotlinx.serialization.Serializable

/**
 * Decoding fails if the notification field is absent, since it has no default.
 */
@Serializable
data class GetOrUpdateNotificationsResponsePayload(
    val notification: NotificationAggregate
) : IPayload
