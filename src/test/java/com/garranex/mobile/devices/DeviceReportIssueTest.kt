/*
 * Checks the report-issue dialog on the device details screen. Descriptions of 9 and 501
 * characters each bring the same validation toast and add nothing to the cloud's reports, while a
 * 10-character one is sent, thanked, recorded with the serial and closes the dialog. The report
 * list is always read under standIns.devices.lock, the same lock the other tests take before
 * reading cloud state.
 */
package com.garranex.mobile.devices

import android.view.View
import android.widget.Button
import android.widget.EditText
import com.garranex.mobile.R
import com.garranex.mobile.fragments.devices.details.ReportIssueFragment
import com.garranex.mobile.support.AppTest
import com.garranex.mobile.support.devicesHome
import com.garranex.mobile.support.dialog
import com.garranex.mobile.support.newSerial
import com.garranex.mobile.support.openDevice
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** Job 9: reporting an issue with a device, 10 to 500 characters. */
class DeviceReportIssueTest : AppTest() {

    @Test
    fun anIssueOf10To500CharactersIsReported() {
        val serial = newSerial(1)
        val home = devicesHome(mapOf("Garage" to listOf(serial to "Garage heater")))
        val details = openDevice(home.main, "Garage heater")
        // The count taken before the dialog opens is the baseline, so comparing sizes stays
        // correct even if reports already exist.
        val reportsBefore = synchronized(standIns.devices.lock) { standIns.cloud.reports.size }

        details.requireView().findViewById<View>(R.id.report_issue_button).performClick()
        val dialog = dialog<ReportIssueFragment>(details)
        val input = dialog.requireView().findViewById<EditText>(R.id.report_issue_input)
        val send = dialog.requireView().findViewById<Button>(R.id.save_button)

        // Each bound is probed one character outside the 10 to 500 range, at 9 and 501.
        for (text in listOf("x".repeat(9), "x".repeat(501))) {
            // Toasts are cleared on each pass, so the second wait cannot be met by the toast from
            // the first pass.
            ShadowToast.reset()
            input.setText(text)
            send.performClick()
            waitForToast("The description must be 10 to 500 characters long")
        }
        assertEquals(reportsBefore, synchronized(standIns.devices.lock) { standIns.cloud.reports.size })

        // "It clicks." is exactly 10 characters, the shortest length accepted.
        input.setText("It clicks.")
        send.performClick()
        waitForToast("Thank you, your report was sent")
        val report = synchronized(standIns.devices.lock) { standIns.cloud.reports.last().toString() }
        // The last report's text must carry both the serial and the description, and the report
        // itself is the failure message.
        assert(serial in report && "It clicks." in report) { report }
        waitUntil(what = "the dialog to close") { dialog.dialog?.isShowing != true }
    }
}
