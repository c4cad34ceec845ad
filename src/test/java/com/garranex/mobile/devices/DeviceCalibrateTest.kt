/*
 * Opens two devices from one zone and checks the calibration button. On Wall heater the button is
 * hidden. On Radiator head it opens a prompt, and the prompt's action sends exactly one
 * calibration. The calibrate counter read through heater(head) is still 0 while the prompt is
 * showing, so opening the prompt alone sends nothing.
 */
package com.garranex.mobile.devices

import android.view.View
import android.widget.Button
import com.garranex.mobile.R
import com.garranex.mobile.fragments.PromptDialogFragment
import com.garranex.mobile.support.AppTest
import com.garranex.mobile.support.devicesHome
import com.garranex.mobile.support.dialog
import com.garranex.mobile.support.heater
import com.garranex.mobile.support.newSerial
import com.garranex.mobile.support.openDevice
import com.garranex.mobile.support.text
import org.junit.Assert.assertEquals
import org.junit.Test

/** Job 6: calibrating a thermostatic head, after its prompt; other devices offer no calibration. */
class DeviceCalibrateTest : AppTest() {

    @Test
    fun aThermostaticHeadCalibratesAfterItsPrompt() {
        val head = newSerial(3)
        val home = devicesHome(mapOf("Bedroom" to listOf(head to "Radiator head", newSerial(1) to "Wall heater")))

        val heaterView = openDevice(home.main, "Wall heater").requireView()
        assertEquals(View.GONE, heaterView.findViewById<View>(R.id.calibration_button).visibility)
        // Going back leaves the devices screen showing, so openDevice can find the second device.
        heaterView.findViewById<View>(R.id.back_button).performClick()

        val details = openDevice(home.main, "Radiator head")
        details.requireView().findViewById<View>(R.id.calibration_button).performClick()
        val prompt = dialog<PromptDialogFragment>(details).requireView()
        assertEquals("Calibrate the thermostatic head now?", prompt.text(R.id.prompt_dialog_text_view))
        assertEquals(0, heater(head) { calibrate })

        prompt.findViewById<Button>(R.id.prompt_dialog_action_button).performClick()
        // The counter must go from 0 to exactly 1, so one press sends one calibration.
        waitUntil(what = "calibration") { heater(head) { calibrate } == 1 }
    }
}
