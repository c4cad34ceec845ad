/*
 * Moves a device to another zone from its details screen, then checks the house and the screen.
 * pickZone follows the started SelectZoneActivity and clicks the grid item whose texts contain the
 * target zone. It presses select and hands the picker's result back to MainActivity itself. For a
 * grouped device a Paired device prompt comes first, and after the move both the device and its
 * partner have lost their groupId.
 */
package com.garranex.mobile.devices

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.GridView
import com.garranex.mobile.R
import com.garranex.mobile.SelectZoneActivity
import com.garranex.mobile.fragments.PromptDialogFragment
import com.garranex.mobile.fragments.devices.details.DeviceDetailsFragment
import com.garranex.mobile.support.AppTest
import com.garranex.mobile.support.DevicesHome
import com.garranex.mobile.support.devicesHome
import com.garranex.mobile.support.dialog
import com.garranex.mobile.support.groupOnCloud
import com.garranex.mobile.support.newSerial
import com.garranex.mobile.support.openDevice
import com.garranex.mobile.support.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 8: moving a device to another zone, through SelectZoneActivity (after a prompt for a paired device). */
class DeviceMoveTest : AppTest() {

    @Test
    fun aDeviceMovesToTheZonePicked() {
        val serial = newSerial(1)
        val home = devicesHome(mapOf("Kitchen" to listOf(serial to "Kitchen heater"), "Dining room" to emptyList()))
        val details = openDevice(home.main, "Kitchen heater")

        details.requireView().findViewById<View>(R.id.change_zone).performClick()
        pickZone(home, details, "Kitchen", "Dining room")

        waitForToast("Device moved to the new zone")
        // single finds the one zone holding the serial, so it fails if the device sits in no zone
        // or in two.
        assertEquals("Dining room", home.house.zones.single { z -> z.devices.any { it.deviceIdentifier == serial } }.name)
        assertEquals("Dining room", details.requireView().text(R.id.zone_name))
    }

    @Test
    fun aPairedDeviceIsMovedAfterAPromptAndLeavesItsGroup() {
        val serial = newSerial(1)
        val partner = newSerial(1)
        val home = devicesHome(mapOf("Kitchen" to listOf(serial to "Oven heater", partner to "Sink heater"), "Pantry" to emptyList())) { email, houseId ->
            groupOnCloud(email, houseId, listOf(serial, partner))
        }
        val details = openDevice(home.main, "Oven heater")

        details.requireView().findViewById<View>(R.id.change_zone).performClick()
        val prompt = dialog<PromptDialogFragment>(details).requireView()
        assertEquals("Paired device", prompt.text(R.id.prompt_dialog_title))
        prompt.findViewById<Button>(R.id.prompt_dialog_action_button).performClick()
        pickZone(home, details, "Kitchen", "Pantry")

        waitForToast("Device moved to the new zone")
        assertEquals("Pantry", home.house.zones.single { z -> z.devices.any { it.deviceIdentifier == serial } }.name)
        // Moving one member of a group leaves both members without a groupId.
        assertNull(home.cloudDevice(serial)!!.groupId)
        assertNull(home.cloudDevice(partner)!!.groupId)
    }

    /** Follows the zone picker the details screen opened, picks [zone] there and hands its result back. */
    private fun pickZone(home: DevicesHome, details: DeviceDetailsFragment, from: String, zone: String) {
        val started = nextStarted()
        assertEquals(SelectZoneActivity::class.java.name, started.component!!.className)
        assertEquals(home.houseId, started.getStringExtra("HOUSE_ID_EXTRAS"))
        assertEquals(from, started.getStringExtra("ZONE_NAME_EXTRAS"))
        val picker = follow<SelectZoneActivity>(started)
        val grid = picker.findViewById<GridView>(R.id.select_zone_gridview)
        // Waiting for more than one item ensures the zones have loaded, because each house here
        // has two zones.
        waitUntil(what = "the zones") { (grid.adapter?.count ?: 0) > 1 }
        // getView builds a new item view for each position, and texts collects its strings so the
        // zone name can be matched.
        val position = (0 until grid.adapter.count).first { texts(grid.adapter.getView(it, null, grid)).contains(zone) }
        grid.performItemClick(grid.adapter.getView(position, null, grid), position, 0)
        picker.findViewById<Button>(R.id.select_zone_select_button).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        // The picker's result intent is delivered to home.main as the reply to the started intent,
        // which is how the details screen receives the chosen zone.
        shadowOf(home.main).receiveResult(started, Activity.RESULT_OK, shadowOf(picker).resultIntent)
    }
}
