/*
 * Presses the standby button twice and toggles the dryer and parental-control switches on one
 * heater. After each step the test waits until the heater's own fields and the power label agree.
 * The label reads Turn off while the heater is enabled and Turn on in standby, so the first wait
 * ensures the state has loaded before any press.
 */
package com.garranex.mobile.devices

import android.view.View
import com.suke.widget.SwitchButton
import com.garranex.mobile.R
import com.garranex.mobile.support.AppTest
import com.garranex.mobile.support.devicesHome
import com.garranex.mobile.support.heater
import com.garranex.mobile.support.newSerial
import com.garranex.mobile.support.openDevice
import com.garranex.mobile.support.text
import org.junit.Test

/** Job 4: standby on and off, dryer mode and parental control of a heater. */
class DeviceControlTest : AppTest() {

    @Test
    fun standbyDryerAndParentalControlChangeTheHeater() {
        val serial = newSerial(1)
        val home = devicesHome(mapOf("Kitchen" to listOf(serial to "Kitchen heater")))
        val view = openDevice(home.main, "Kitchen heater").requireView()
        waitUntil(what = "the heater's state") { view.text(R.id.power_label) == "Turn off" }

        view.findViewById<View>(R.id.standby_button).performClick()
        waitUntil(what = "standby") { heater(serial) { enabled } == 0 && view.text(R.id.power_label) == "Turn on" }

        view.findViewById<View>(R.id.standby_button).performClick()
        waitUntil(what = "the heater on again") { heater(serial) { enabled } == 1 && view.text(R.id.power_label) == "Turn off" }

        view.findViewById<SwitchButton>(R.id.dryer_mode).toggle()
        // Only a nonzero dryer value is required, not a particular one.
        waitUntil(what = "dryer mode") { heater(serial) { dryer } != 0L }

        view.findViewById<SwitchButton>(R.id.parental_control).toggle()
        // Parental control must read exactly 1 on the heater after one toggle.
        waitUntil(what = "parental control") { heater(serial) { parentalControl } == 1 }
    }
}
