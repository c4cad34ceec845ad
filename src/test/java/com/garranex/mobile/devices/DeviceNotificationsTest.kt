/*
 * Adds one low-battery notification for a device on standIns.cloud before the house is built, then
 * checks that device's details screen. The badge must show 1, and the notifications dialog must
 * list the notification. A second device with no notifications keeps its badge hidden. Pressing
 * its notification area instead shows a popup whose only text is No notifications.
 */
package com.garranex.mobile.devices

import android.view.View
import com.garranex.mobile.R
import com.garranex.mobile.fragments.houses.notificationsDialogs.NotificationsDialogFragment
import com.garranex.mobile.support.AppTest
import com.garranex.mobile.support.devicesHome
import com.garranex.mobile.support.dialog
import com.garranex.mobile.support.newSerial
import com.garranex.mobile.support.openDevice
import com.garranex.mobile.support.text
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 11: a device's notifications. */
class DeviceNotificationsTest : AppTest() {

    @Test
    fun aDeviceShowsItsNotifications() {
        val serial = newSerial(3)
        val home = devicesHome(mapOf("Nursery" to listOf(serial to "Nursery head", newSerial(4) to "Nursery sensor"))) { _, houseId ->
            standIns.cloud.addNotification(houseId, "LowBatteryStateNotification", "Low battery", "Replace the batteries soon.", serial)
        }
        val details = openDevice(home.main, "Nursery head")
        val view = details.requireView()
        // The notifications load after the screen opens, so the test waits for the badge to become
        // visible before reading its count.
        waitUntil(what = "the notifications badge") { view.findViewById<View>(R.id.device_notifications_number_badge).visibility == View.VISIBLE }
        assertEquals("1", view.text(R.id.device_notifications_number_badge))

        view.findViewById<View>(R.id.notification_container).performClick()
        val dialog = dialog<NotificationsDialogFragment>(details)
        waitUntil(what = "the notification") { texts(dialog.requireView()).any { it.contains("Low battery") } }
        // The dialog is dismissed so that the back button below acts on the details screen.
        dialog.dismiss()

        // A device without notifications says so in a tooltip.
        view.findViewById<View>(R.id.back_button).performClick()
        val sensorView = openDevice(home.main, "Nursery sensor").requireView()
        assertEquals(View.GONE, sensorView.findViewById<View>(R.id.device_notifications_number_badge).visibility)
        sensorView.findViewById<View>(R.id.notification_container).performClick()
        waitUntil(what = "the tooltip") {
            // Checks the app's latest popup window, which must be showing and hold exactly the one
            // text.
            shadowOf(app).latestPopupWindow?.let { it.isShowing && texts(it.contentView) == listOf("No notifications") } == true
        }
    }
}
