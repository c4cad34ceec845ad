/*
 * Extra key names for a notification's zone name and device serial.
 */
package com.garranex.mobile.core.utils

object NotificationRouterHelper {
    const val NotificationZoneExtras = "NOTIFICATION_ZONE_NAME"
    const val NotificationDeviceExtras = "NOTIFICATION_DEVICE_SERIAL_NUMBER"
}
