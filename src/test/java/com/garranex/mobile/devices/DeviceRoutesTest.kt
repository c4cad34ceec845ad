/*
 * Shows which route a standby command takes by leaving only one route able to change the heater.
 * In the first test the cloud sees the heater as offline, so `enabled` dropping to 0 with nothing
 * pending proves the local connection carried the command. In the second test the heater is off
 * the home network, so the command waits in its `pending` list until setOnline delivers it.
 */
package com.garranex.mobile.devices

import android.view.View
import com.garranex.mobile.R
import com.garranex.mobile.support.AppTest
import com.garranex.mobile.support.devicesHome
import com.garranex.mobile.support.heater
import com.garranex.mobile.support.newSerial
import com.garranex.mobile.support.openDevice
import com.garranex.mobile.support.text
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * A device command takes the local route (discovery, then TCP to the heater) when the heater is on
 * the home network, and falls back to the cloud when it is not.
 */
class DeviceRoutesTest : AppTest() {

    @Test
    fun aCommandGoesStraightToAHeaterOnTheHomeNetwork() {
        val serial = newSerial(1)
        // The cloud cannot reach this heater, so only the local route can change it at once.
        synchronized(standIns.devices.lock) { standIns.devices.add(serial).online = false }
        val home = devicesHome(mapOf("Hall" to listOf(serial to "Hall heater")))
        val view = openDevice(home.main, "Hall heater").requireView()
        // The wait ends only once the details show both the local connection and the heater as on,
        // so the tap below means standby and not turning on.
        waitUntil(what = "the local connection") { view.text(R.id.connection_type) == "Local network" && view.text(R.id.power_label) == "Turn off" }

        view.findViewById<View>(R.id.standby_button).performClick()

        waitForToast("The command was sent to the device.")
        waitUntil(what = "standby") { heater(serial) { enabled } == 0 }
        // An empty pending list shows that the command was not also queued through the cloud.
        assertEquals(0, heater(serial) { pending.size })
        assertEquals("No", view.text(R.id.awaiting_commands_info))
    }

    @Test
    fun aCommandFallsBackToTheCloudWhichKeepsItUntilTheHeaterComesOnline() {
        val serial = newSerial(1)
        // With enabled = 0 the same standby button becomes a turn-on command, as the "Turn on"
        // label below confirms.
        synchronized(standIns.devices.lock) { standIns.devices.add(serial).apply { onHomeNetwork = false; online = false; enabled = 0 } }
        val home = devicesHome(mapOf("Attic" to listOf(serial to "Attic heater")))
        val view = openDevice(home.main, "Attic heater").requireView()
        assertEquals("Turn on", view.text(R.id.power_label))

        view.findViewById<View>(R.id.standby_button).performClick()

        waitForToast("The command was sent to the server.")
        waitUntil(what = "the pending command") { view.text(R.id.awaiting_commands_info) == "Yes" }
        assertEquals(1, heater(serial) { pending.size })
        // The heater is still off, because the queued command has not reached it yet.
        assertEquals(0, heater(serial) { enabled })

        standIns.devices.setOnline(serial, true)
        // No wait is needed here: the queued command has been applied by the time setOnline
        // returns, so enabled already reads 1.
        assertEquals(1, heater(serial) { enabled })
    }
}
