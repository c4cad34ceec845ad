/*
 * Helpers that read notification routing data from Intents or message maps, keyed by
 * NotificationLevel values.
 */
package com.garranex.mobile.core.utils

import android.content.Intent

fun Intent.isRemoteCall(): Boolean {
    return this.action == "OPEN_NOTIFICATION_ACTIVITY"
}

fun Intent.fromRemoteCall(level: NotificationLevel): String {
    // The !! throws when the extra is absent, while the map version returns null instead.
    return this.getStringExtra(level.value)!!
}

fun fromRemoteCall(data: Map<String, String>, level: NotificationLevel): String? {
    return data[level.value]
}

fun Intent.isRemoteCallFromNotification(level: NotificationLevel): Boolean {
    // The marker's key is the enum's simple name. A value of "Zone" matches only Zone, and an
    // absent value gives false.
    val from = this.getStringExtra(NotificationLevel::class.simpleName as String)

    return when (from) {
        NotificationLevel.House.value -> {
            NotificationLevel.House == level
        }

        NotificationLevel.Zone.value -> {
            NotificationLevel.Zone == level
        }

        NotificationLevel.Device.value -> {
            NotificationLevel.Device == level
        }

        else -> false
    }
}
