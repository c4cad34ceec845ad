package com.garranex.mobile.core.api.models.house.notifications

import com.garranex.mobile.core.api.models.house.HouseZoneModel
import kotlinx.serialization.Serializable

/**
 * Class used for combining all notifications and provide a single source of
 * truth for notification counts.
 */
@Serializable
data class NotificationAggregate(
    val houseLevelNotifications: List<Notification>,
    val zoneLevelNotifications: List<Notification>,
    val deviceLevelNotifications: List<Notification>,
) {
    /**
     * Get the home level notifications
     */
    fun forHouse(): List<Notification> {
        // toList() hands back a copy, so callers never share the stored list.
        return houseLevelNotifications.toList()
    }

    /**
     * Get the notifications related to the provided zone
     * @param zone House zone used for filtering
     */
    fun forZone(zone: HouseZoneModel): List<Notification> {
        // Filter the notifications based on the Zones devices
        return zoneLevelNotifications.filter {
            // A zone notification is kept when any device in the zone has the same identifier,
            // ignoring case. A zone with no devices gets an empty list.
            zone.devices.any { d ->
                d.deviceIdentifier.equals(it.deviceIdentifier, ignoreCase = true)
            }
        }.toList()
    }

    /**
     * Get the notifications related to the provided device
     * @param deviceIdentifier device identifier available from device model
     */
    fun forDevice(deviceIdentifier: String): List<Notification> {
        // Filter the notifications based on the device identifier
        return deviceLevelNotifications.filter {
            // Matching ignores case, so "abc" and "ABC" select the same notifications.
            it.deviceIdentifier.equals(deviceIdentifier, ignoreCase = true)
        }.toList()
    }

    companion object {

        /**
         * All three lists are empty, so every lookup returns an empty list.
         */
        fun empty(): NotificationAggregate {
            return NotificationAggregate(emptyList(), emptyList(), emptyList())
        }
    }
}
