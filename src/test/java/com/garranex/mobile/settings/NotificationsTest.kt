/*
 * Checks that notifications stored for a house show in three dialogs: one for the house, one for a
 * zone and one for a device. It also checks how the house dialog responds to swipes and taps.
 * Notifications are added before the main screen opens. shownNotifications asserts which form of
 * the dialog is showing and returns its list, whose rows are read by their first text, the title.
 * Stored titles are compared with shown ones to tell whether a dismissal or acceptance reached
 * storage.
 */
package com.garranex.mobile.settings

import android.view.View
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import com.garranex.mobile.MainActivity
import com.garranex.mobile.R
import com.garranex.mobile.fragments.houses.notificationsDialogs.NotificationsDialogFragment
import com.garranex.mobile.fragments.settings.MyHouseFragment
import com.garranex.mobile.fragments.zones.details.ZoneDetailsFragment
import com.garranex.mobile.support.openDevice
import com.garranex.mobile.support.openDevices
import com.garranex.mobile.support.shownFragment
import org.junit.Assert.assertEquals
import org.junit.Test

class NotificationsTest : SettingsTestBase() {

    /**
     * These are the titles of the house's stored notifications, or empty when the house has none.
     * The notification is the second part of each stored entry.
     */
    private fun storedTitles() = cloud { notifications[houseId].orEmpty().map { it.second.title } }

    /** The notifications dialog the main screen shows, of the form [form], and its list. */
    private fun shownNotifications(main: MainActivity, form: String): RecyclerView {
        val dialog = shownDialog<NotificationsDialogFragment>(main)
        // One base dialog type is shown in three forms, and only the simple class name tells the
        // house, zone and device dialogs apart.
        assertEquals(form, dialog.javaClass.simpleName)
        return dialog.requireView().findViewById(R.id.notifications_dialog_recycler_view)
    }

    private fun titles(list: RecyclerView) = (0 until list.childCount).map { texts(list.getChildAt(it)).first() }

    /**
     * first throws when no shown row has that title, so a missing notification fails at this
     * point.
     */
    private fun row(list: RecyclerView, title: String) = (0 until list.childCount).map { list.getChildAt(it) }.first { texts(it).first() == title }

    @Test
    fun houseNotificationsAreSeenDismissedAndAccepted() {
        val main = openMainScreen {
            addNotification(houseId, "NewFirmwareNotification", "New firmware", "Version 2 is ready")
            addNotification(houseId, "TopologyAttachDeviceNotification", "Heater attached", "Keep it?", needAcceptance = true)
        }
        // The badge must read exactly 2, one for each notification added above.
        waitUntil(what = "the count on the ring") { main.findViewById<android.widget.TextView>(R.id.house_notifications_number_badge).text == "2" }
        main.findViewById<View>(R.id.house_notifications_ring_button).performClick()
        val list = shownNotifications(main, "NotificationsDialogFragmentForHouse")
        waitUntil(what = "both notifications") { titles(list).sorted() == listOf("Heater attached", "New firmware") }

        // One that needs an answer stays when swiped away; the other is dismissed.
        swipe(list, row(list, "Heater attached"))
        // Nothing can be waited for here. The pause gives a wrongly dismissed row time to leave
        // before both titles are checked again.
        pause(1_000)
        assertEquals(listOf("Heater attached", "New firmware"), titles(list).sorted())
        swipe(list, row(list, "New firmware"))
        waitUntil(what = "the notification dismissed") { storedTitles() == listOf("Heater attached") }
        // The dialog's list must drop the dismissed row too, not just storage.
        assertEquals(listOf("Heater attached"), titles(list))

        // A quick second tap on the same row does nothing more.
        row(list, "Heater attached").findViewById<View>(R.id.notification_row_confirm_button).also { it.performClick() }.performClick()
        waitUntil(what = "the notification accepted") { storedTitles().isEmpty() }
        // Once no notification is left, no notifications dialog may still be showing.
        waitUntil(what = "the empty dialog closed") { fragmentsShowing<NotificationsDialogFragment>(main).isEmpty() }
    }

    @Test
    fun aZonesAndADevicesNotifications() {
        val main = openMainScreen {
            // The window notification is zone level on the first heater, and the battery one is
            // device level on the second. The firmware one has neither, so it must not show in the
            // zone or device dialog.
            addNotification(houseId, "OpenWindowNotification", "Window open", "Close it", deviceIdentifier = HEATERS[0], level = "zone")
            addNotification(houseId, "LowBatteryStateNotification", "Low battery", "Replace it", deviceIdentifier = HEATERS[1], level = "device")
            addNotification(houseId, "NewFirmwareNotification", "New firmware", "Version 2 is ready")
        }
        openSettings(main)
        tapTo<MyHouseFragment>(main, R.id.settings_my_house_button)
        waitUntil(what = "the house's zones") { main.findViewById<ListView>(R.id.settings_my_house_zones_list).childCount == 1 }
        main.findViewById<ListView>(R.id.settings_my_house_zones_list).getChildAt(0).performClick()
        // The ring view must be found, not just the fragment shown, before it is tapped.
        waitUntil(what = "the zone's details") { main.shownFragment() is ZoneDetailsFragment && main.findViewById<View>(R.id.zone_notifications_ring) != null }
        main.findViewById<View>(R.id.zone_notifications_ring).performClick()
        var list = shownNotifications(main, "NotificationsDialogFragmentForZone")
        waitUntil(what = "the zone's notification") { titles(list) == listOf("Window open") }
        // The zone dialog is closed so that the dialog found next is the device's.
        shownDialog<NotificationsDialogFragment>(main).dismiss()

        openDevices(main)
        openDevice(main, "Heater 2")
        main.findViewById<View>(R.id.notification_container).performClick()
        list = shownNotifications(main, "NotificationsDialogFragmentForDevice")
        // Only the device-level Low battery notification may show for this heater.
        waitUntil(what = "the device's notification") { titles(list) == listOf("Low battery") }
    }
}
