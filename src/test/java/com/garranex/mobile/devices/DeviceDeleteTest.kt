/*
 * Deletes one of two grouped heaters from its details screen and checks every effect once the
 * Device deleted toast appears. The device must be gone from the cloud and its partner must have
 * no group. The deleted heater must read enabled as 0, and the devices list must show only Office
 * and the partner. The lambda passed to devicesHome creates the group on the cloud before any
 * screen opens.
 */
package com.garranex.mobile.devices

import android.view.View
import android.widget.Button
import com.garranex.mobile.R
import com.garranex.mobile.fragments.PromptDialogFragment
import com.garranex.mobile.fragments.devices.DevicesFragment
import com.garranex.mobile.support.AppTest
import com.garranex.mobile.support.devicesHome
import com.garranex.mobile.support.devicesList
import com.garranex.mobile.support.dialog
import com.garranex.mobile.support.groupOnCloud
import com.garranex.mobile.support.heater
import com.garranex.mobile.support.newSerial
import com.garranex.mobile.support.openDevice
import com.garranex.mobile.support.rows
import com.garranex.mobile.support.shownFragment
import com.garranex.mobile.support.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Job 7: deleting a device: its group is undone, it is put on standby, then it leaves the house. */
class DeviceDeleteTest : AppTest() {

    @Test
    fun aDeletedDeviceIsUngroupedPutOnStandbyAndRemovedFromTheHouse() {
        val serial = newSerial(1)
        val partner = newSerial(1)
        val home = devicesHome(mapOf("Office" to listOf(serial to "Desk heater", partner to "Door heater"))) { email, houseId ->
            groupOnCloud(email, houseId, listOf(serial, partner))
        }
        val details = openDevice(home.main, "Desk heater")
        waitUntil(what = "the heater's state") { details.requireView().text(R.id.power_label) == "Turn off" }
        // The divider names the partner, which shows the group has loaded before the delete is
        // pressed.
        assertEquals("Door heater", details.requireView().text(R.id.pair_device_divider_info))

        details.requireView().findViewById<View>(R.id.delete_device).performClick()
        val prompt = dialog<PromptDialogFragment>(details).requireView()
        assertEquals("The device will be turned off. Delete the device Desk heater?", prompt.text(R.id.prompt_dialog_text_view))
        prompt.findViewById<Button>(R.id.prompt_dialog_action_button).performClick()

        waitForToast("Device deleted")
        assertNull(home.cloudDevice(serial))
        // The partner stays on the cloud with a null groupId, so deleting one member undoes the
        // whole group.
        assertNull(home.cloudDevice(partner)!!.groupId)
        assertEquals(0, heater(serial) { enabled })
        waitUntil(what = "the devices screen without it") {
            // The wait needs both the devices screen on top and its rows reading Office then Door
            // heater.
            home.main.shownFragment() is DevicesFragment && home.main.devicesList()?.let { rows(it) } == listOf("Office", "Door heater")
        }
    }
}
