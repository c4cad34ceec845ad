package com.garranex.mobile.core.api.client.house.notifications

import com.garranex.mobile.core.api.internal.requests.house.notifications.NotificationConfirmation
import com.garranex.mobile.core.api.models.house.notifications.NotificationAggregate

/**
 * All calls suspend, so they must run in a coroutine. Most operations take the house identifier
 * explicitly, but getCurrentHouseNotifications takes none, so the implementation decides which
 * house it reads. setHouseNotifications returns nothing, while saveNotifications reports a
 * Boolean.
 */
interface IGarraNexHouseNotificationService {
    /**
     * Register for remote notifications
     */
    suspend fun register(registrationToken: String): Boolean

    /**
     * Confirm receipt of notification
     */
    suspend fun confirm(
        houseIdentifier: String,
        confirmations: List<NotificationConfirmation>
    ): Boolean

    /**
     * Pull to check if data should be available to receive notifications
     */
    suspend fun pull(houseIdentifier: String): Boolean

    /**
     * Pull all pending notifications
     */
    suspend fun pullNotifications(houseIdentifier: String): NotificationAggregate?

    /**
     * Save aggregate
     */
    suspend fun saveNotifications(houseIdentifier: String, notification: NotificationAggregate): Boolean

    /**
     * Get current notifications for house
     */
    suspend fun getCurrentHouseNotifications(): NotificationAggregate

    /**
     * Get notifications for a specific house
     * @param houseId the house identifier
     * @return aggregate of notifications
     */
    suspend fun getNotificationsForHouse(houseId: String): NotificationAggregate

    /**
     * Set notifications
     */
    suspend fun setHouseNotifications(houseIdentifier: String, notifications: NotificationAggregate)
}
