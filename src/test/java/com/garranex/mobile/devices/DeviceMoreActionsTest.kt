/*
 * Presses two buttons on the details screen. The Wi-Fi settings button must start
 * RegisterDeviceActivity with the reconfigure flag set, the house-creation flag cleared, and the
 * house's id. The update button's only outcome checked here is the Firmware update requested
 * toast.
 */
package com.garranex.mobile.devices

import android.view.View
import com.garranex.mobile.R
import com.garranex.mobile.RegisterDeviceActivity
import com.garranex.mobile.support.AppTest
import com.garranex.mobile.support.devicesHome
import com.garranex.mobile.support.newSerial
import com.garranex.mobile.support.openDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 10 and 11: reconfiguring a device's Wi-Fi, and looking for a firmware update. */
class DeviceMoreActionsTest : AppTest() {

    @Test
    fun reconfiguringTheWifiOpensTheRegistrationInItsReconfigureMode() {
        val home = devicesHome(mapOf("Loft" to listOf(newSerial(1) to "Loft heater")))
        val details = openDevice(home.main, "Loft heater")

        details.requireView().findViewById<View>(R.id.device_details_wifi_settings_button).performClick()

        val started = nextStarted()
        assertEquals(RegisterDeviceActivity::class.java.name, started.component!!.className)
        // Each flag is read with the opposite default, so a missing extra fails the check; both
        // extras must be present with these values.
        assertTrue(started.getBooleanExtra("DEVICE_RECONFIGURE_NETWORK_EXTRAS", false))
        assertFalse(started.getBooleanExtra("NAVIGATED_FROM_HOUSE_CREATION", true))
        assertEquals(home.houseId, started.getStringExtra("HOUSE_ID_EXTRAS"))
    }

    @Test
    fun lookingForAFirmwareUpdateAsksTheCloud() {
        val home = devicesHome(mapOf("Porch" to listOf(newSerial(1) to "Porch heater")))
        val details = openDevice(home.main, "Porch heater")

        details.requireView().findViewById<View>(R.id.update_device).performClick()

        waitForToast("Firmware update requested")
    }
}
