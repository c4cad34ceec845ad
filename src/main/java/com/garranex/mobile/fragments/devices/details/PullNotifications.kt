/*
 * Forwards the house identifier to the notification service's pull and returns its Boolean.
 */
package com.garranex.mobile.fragments.devices.details

import com.garranex.mobile.core.api.GarraNexClient

suspend fun pullNotifications(houseIdentifier: String): Boolean {
    return GarraNexClient.notificationService.pull(houseIdentifier)
}
