/*
 * Serializable record pairing one house identifier with its notification aggregate, so
 * notifications can be kept per house.
 */
package com.garranex.mobile.core.providers.common.storage.models

import com.garranex.mobile.core.api.models.house.notifications.NotificationAggregate
import kotlinx.serialization.Serializable

@Serializable
data class HouseNotificationsAggregate(
    var houseIdentifier: String,
    var notifications: NotificationAggregate,
)
