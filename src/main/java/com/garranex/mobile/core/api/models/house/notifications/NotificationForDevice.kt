/*
 * Serializable holder pairing a device identifier string with a list of notifications.
 */
package com.garranex.mobile.core.api.models.house.notifications

import kotlinx.serialization.Serializable

@Serializable
data class NotificationForDevice(
    val deviceIdentifier: String,
    val notifications: List<Notification>
)
