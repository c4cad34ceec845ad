/*
 * Notification levels, whose value strings act as keys and markers.
 */
package com.garranex.mobile.core.utils

enum class NotificationLevel(
    val value: String
) {
    House("House"),
    Zone("Zone"),
    Device("Device")
}
