/*
 * Works through a heater's details screen to set its heating coefficient and its heating power,
 * then checks three places for each change. These are the picker's labels, the value on the
 * details screen, and what the heater and the cloud device hold. devicesHome builds a house of
 * named devices, and openDevice opens one device's details. dialog<T> finds the dialog that a tap
 * opened, and turnTo moves a NumberPicker the way a user would. Each test ends by turning the
 * screen with its dialog open.
 */
package com.garranex.mobile.devices

import android.view.View
import android.widget.Button
import android.widget.NumberPicker
import com.garranex.mobile.R
import com.garranex.mobile.fragments.devices.details.SetHeatingCoefficientFragment
import com.garranex.mobile.fragments.devices.details.SetHeatingPowerFragment
import com.garranex.mobile.support.AppTest
import com.garranex.mobile.support.devicesHome
import com.garranex.mobile.support.dialog
import com.garranex.mobile.support.heater
import com.garranex.mobile.support.newSerial
import com.garranex.mobile.support.openDevice
import com.garranex.mobile.support.text
import com.garranex.mobile.support.turnTo
import org.junit.Assert.assertEquals
import org.junit.Test

/** Job 5: a heater's heating coefficient and heating power. */
class DeviceHeatingTest : AppTest() {

    @Test
    fun theHeatingCoefficientGoesToTheHeater() {
        val serial = newSerial(1)
        val home = devicesHome(mapOf("Lounge" to listOf(serial to "Lounge heater")))
        val details = openDevice(home.main, "Lounge heater")
        val view = details.requireView()
        // The coefficient is waited for because it appears only after the device data loads. A new
        // heater shows "100 %".
        waitUntil(what = "the coefficient") { view.text(R.id.heating_coefficient_value) == "100 %" }

        view.findViewById<View>(R.id.heating_coefficient_button).performClick()
        val dialog = dialog<SetHeatingCoefficientFragment>(details)
        // The dialog is found through the details fragment, and the picker's labels come from the
        // coefficient options.
        val picker = dialog.requireView().findViewById<NumberPicker>(R.id.input_heating_coefficient)
        assertEquals(listOf("50 %", "60 %", "70 %", "80 %", "90 %", "100 %"), picker.displayedValues.toList())
        // Index 2 is "70 %". Save passes 70 to onSave, and the heater is expected to hold 0.7
        // while the screen shows "70 %".
        picker.turnTo(2)
        dialog.requireView().findViewById<Button>(R.id.save_button).performClick()

        waitUntil(what = "the new coefficient") { heater(serial) { heatingCoefficient } == 0.7 && view.text(R.id.heating_coefficient_value) == "70 %" }

        // The dialog comes back when the screen turns.
        view.findViewById<View>(R.id.heating_coefficient_button).performClick()
        dialog<SetHeatingCoefficientFragment>(details)
        // rotate checks that the open coefficient dialog is recreated after the screen turns.
        rotate(home.main, SetHeatingCoefficientFragment::class)
    }

    @Test
    fun heatingPowerIs13StepsFrom120To2000WForAHeaterAnd1000Or2000WOtherwise() {
        val serial = newSerial(1)
        val builtIn = newSerial(2)
        val home = devicesHome(mapOf("Hall" to listOf(serial to "Hall heater", builtIn to "Towel rail")))
        val details = openDevice(home.main, "Hall heater")
        val view = details.requireView()
        // This heater starts at 1000 W, which the picker opens on.
        assertEquals("1000 W", view.text(R.id.heating_power_capabilities_value))

        view.findViewById<View>(R.id.heating_power_capabilities).performClick()
        var dialog = dialog<SetHeatingPowerFragment>(details)
        var picker = dialog.requireView().findViewById<NumberPicker>(R.id.input_heating_power)
        assertEquals(listOf(120, 200, 300, 400, 500, 600, 700, 800, 1000, 1200, 1500, 1800, 2000).map { "$it W" },
            picker.displayedValues.toList())
        // The picker opens on the current value, 1000 W, which is index 8 of the 13 steps.
        assertEquals("1000 W", picker.displayedValues[picker.value])
        // Index 10 is 1500 W. The cloud device stores it as 1500.0 and the heater as the integer
        // 1500.
        picker.turnTo(10)
        dialog.requireView().findViewById<Button>(R.id.save_button).performClick()

        waitUntil(what = "the new heating power") {
            home.cloudDevice(serial)!!.heatingPowerCapabilities == 1500.0 && heater(serial) { powerCapabilities } == 1500 &&
                view.text(R.id.heating_power_capabilities_value) == "1500 W"
        }

        // Another heating device offers 1000 or 2000 W.
        view.findViewById<View>(R.id.back_button).performClick()
        val builtInDetails = openDevice(home.main, "Towel rail")
        builtInDetails.requireView().findViewById<View>(R.id.heating_power_capabilities).performClick()
        // The second device's dialog offers only two values, 1000 W and 2000 W.
        dialog = dialog(builtInDetails)
        picker = dialog.requireView().findViewById(R.id.input_heating_power)
        assertEquals(listOf("1000 W", "2000 W"), picker.displayedValues.toList())

        // The dialog comes back when the screen turns.
        rotate(home.main, SetHeatingPowerFragment::class)
    }
}
