/*
 * Pairs a house identifier with the notification aggregate delivered for that house.
 */
package com.garranex.mobile.core.api.models.house.notifications

data class NotificationMessage(var houseId: String, var notifications: NotificationAggregate)
