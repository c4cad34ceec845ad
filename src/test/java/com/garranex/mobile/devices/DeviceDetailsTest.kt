/*
 * Sets a firmware version and battery level on a device in standIns.devices before the house is
 * built. It then opens the device and checks that its details screen shows the name, zone, serial,
 * connection type, firmware, battery and pending-commands fields. The connection type and firmware
 * are filled in after the screen opens, so the test waits for those two and asserts the rest at
 * once.
 */
package com.garranex.mobile.devices

import com.garranex.mobile.R
import com.garranex.mobile.support.AppTest
import com.garranex.mobile.support.devicesHome
import com.garranex.mobile.support.newSerial
import com.garranex.mobile.support.openDevice
import com.garranex.mobile.support.text
import org.junit.Assert.assertEquals
import org.junit.Test

/** Job 2: a device's details, with its readings, battery, connection type and pending commands. */
class DeviceDetailsTest : AppTest() {

    @Test
    fun openingADeviceShowsItsTelemetryBatteryConnectionTypeAndPendingCommands() {
        val head = newSerial(3)
        synchronized(standIns.devices.lock) {
            // The device is added under standIns.devices.lock before devicesHome runs, so the
            // values are in place when the app first reads it.
            standIns.devices.add(head).apply { fwVersion = "3.2.1 beta"; batteryLevel = 55 }
        }
        val home = devicesHome(mapOf("Bedroom" to listOf(head to "Radiator head", newSerial(1) to "Wall heater")))

        val view = openDevice(home.main, "Radiator head").requireView()

        assertEquals("Radiator head", view.text(R.id.device_name))
        assertEquals("Bedroom", view.text(R.id.zone_name))
        assertEquals("Serial number: $head", view.text(R.id.device_details_serial_info))
        waitUntil(what = "the connection type") { view.text(R.id.connection_type) == "Local network" }
        waitUntil(what = "the telemetry") { view.text(R.id.settings_version_info).endsWith("3.2.1 beta") }
        assertEquals("55%", view.text(R.id.device_row_battery_status_text))
        assertEquals("No", view.text(R.id.awaiting_commands_info))
    }
}
