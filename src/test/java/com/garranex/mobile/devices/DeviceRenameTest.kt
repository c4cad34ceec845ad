/*
 * Drives the device-details rename dialog from start to end. It opens the dialog from the name
 * field, checks that the input starts with the current name, tries a two-character name and an
 * overlong one, and then saves a valid name, checking the cloud copy, the details view and the
 * dialog closing.
 */
package com.garranex.mobile.devices

import android.widget.Button
import android.widget.EditText
import com.garranex.mobile.R
import com.garranex.mobile.fragments.schedules.edit.ScheduleEditNameDialog
import com.garranex.mobile.support.AppTest
import com.garranex.mobile.support.devicesHome
import com.garranex.mobile.support.dialog
import com.garranex.mobile.support.newSerial
import com.garranex.mobile.support.openDevice
import com.garranex.mobile.support.text
import org.junit.Assert.assertEquals
import org.junit.Test

/** Job 3: renaming a device, 3 to 30 characters. */
class DeviceRenameTest : AppTest() {

    @Test
    fun aDeviceTakesANewNameOf3To30Characters() {
        val serial = newSerial(1)
        val home = devicesHome(mapOf("Study" to listOf(serial to "Old name")))
        val details = openDevice(home.main, "Old name")
        val view = details.requireView()

        view.findViewById<android.view.View>(R.id.device_name).performClick()
        // The dialog shown for a device name is of the ScheduleEditNameDialog type, so it is found
        // by that type.
        val dialog = dialog<ScheduleEditNameDialog>(details)
        val input = dialog.requireView().findViewById<EditText>(R.id.schedule_edit_name_input)
        // The input starts with the current name, so each setText below replaces it rather than
        // adding to it.
        assertEquals("Old name", input.text.toString())

        // Too short: a toast, and nothing is sent.
        input.setText("ab")
        dialog.requireView().findViewById<Button>(R.id.schedule_edit_name_save).performClick()
        waitForToast("The name is too short or too long.")
        // The cloud record still holds the old name, which shows that the refused name was never
        // sent.
        assertEquals("Old name", home.cloudDevice(serial)!!.name)

        // The field takes at most 30 characters.
        input.setText("x".repeat(31))
        // 31 characters set by code come out as 30, so the input itself enforces the upper bound
        // and no toast is expected for it.
        assertEquals(30, input.text.length)

        input.setText("Desk heater")
        dialog.requireView().findViewById<Button>(R.id.schedule_edit_name_save).performClick()
        // Both the cloud record and the details view must show the new name, because checking only
        // one could pass before the other updates.
        waitUntil(what = "the new name") { home.cloudDevice(serial)!!.name == "Desk heater" && view.text(R.id.device_name) == "Desk heater" }
        waitUntil(what = "the dialog to close") { dialog.dialog?.isShowing != true }
    }
}
