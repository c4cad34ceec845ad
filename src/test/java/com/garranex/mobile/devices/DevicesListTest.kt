/*
 * Covers the devices screen: the grouped and plain lists, pull to refresh, and a device removed
 * outside the app. The cloud's devices and house are changed directly under standIns.devices.lock.
 * The tests then wait for the visible rows or adapter items to catch up, since the lists fill in
 * asynchronously. pull starts a refresh the way a swipe does, so the list's refresh path runs
 * without touch events. The removal test sends the app to the background and back, which clears
 * and re-sets App.isRefreshed, so the house is synced again before the list is pulled.
 */
package com.garranex.mobile.devices

import android.widget.ImageButton
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.garranex.mobile.R
import com.garranex.mobile.fragments.devices.DeviceData
import com.garranex.mobile.support.AppTest
import com.garranex.mobile.support.devicesHome
import com.garranex.mobile.support.devicesList
import com.garranex.mobile.support.newSerial
import com.garranex.mobile.support.rows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import androidx.lifecycle.ViewModelProviders
import com.garranex.mobile.App
import com.garranex.mobile.MainActivity
import com.garranex.mobile.core.api.models.house.extensions.devices
import com.garranex.mobile.view.components.StateViewModel
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import standin.modify

/** Job 1: the devices as a list or grouped by zone, and pull to refresh. */
class DevicesListTest : AppTest() {

    @Test
    fun devicesShowGroupedByZoneOrAsAListAndPullToRefreshFetchesTheirTelemetry() {
        val sensor = newSerial(4)
        val home = devicesHome(mapOf(
            "Living room" to listOf(newSerial(1) to "Window heater", sensor to "Sofa sensor"),
            "Bathroom" to listOf(newSerial(2) to "Towel rail"),
        ))
        val main = home.main

        // Grouped by zone is the first choice: zones by name, each with its devices by name.
        waitUntil(what = "the grouped list") { main.devicesList()?.id == R.id.devices_group_list_view && rows(main.devicesList()!!).size == 5 }
        assertEquals(listOf("Bathroom", "Towel rail", "Living room", "Sofa sensor", "Window heater"), rows(main.devicesList()!!))

        main.findViewById<ImageButton>(R.id.devices_icon_list).performClick()
        waitUntil(what = "the plain list") { main.devicesList()?.id == R.id.devices_list_view && rows(main.devicesList()!!).size == 3 }
        // The plain list has only the three devices, sorted by name across all zones.
        assertEquals(listOf("Sofa sensor", "Towel rail", "Window heater"), rows(main.devicesList()!!))
        assertFalse(main.findViewById<ImageButton>(R.id.devices_icon_group_list).isSelected)

        main.findViewById<ImageButton>(R.id.devices_icon_group_list).performClick()
        waitUntil(what = "the grouped list again") { main.devicesList()?.id == R.id.devices_group_list_view }

        // Pulling the list down fetches the devices' current readings.
        synchronized(standIns.devices.lock) { standIns.devices[sensor]!!.batteryLevel = 7 }
        val swipe = pull(main)
        waitUntil(what = "the sensor's fresh battery level") {
            val list = main.devicesList()!!
            (0 until list.adapter.count).map { list.adapter.getItem(it) }.filterIsInstance<DeviceData>()
                .any { it.device.deviceIdentifier == sensor && it.telemetry?.batteryLevel == 7 }
        }
        waitUntil(what = "the refresh to end") { !swipe.isRefreshing }
    }

    @Test
    fun aDeviceRemovedElsewhereLeavesTheGroupedList() {
        val serial = newSerial(1)
        val home = devicesHome(mapOf("Office" to listOf(serial to "Desk heater")))
        // The list is waited for until it shows the one zone and its one device.
        waitUntil(what = "the grouped list") { home.main.devicesList()?.let { rows(it) } == listOf("Office", "Desk heater") }

        // Another phone removes the device; back in the app, the house is synced again.
        waitUntil(what = "the house sync") { App.isRefreshed }
        leaveApp()
        waitUntil(what = "the app in the background") { !App.isRefreshed }
        synchronized(standIns.devices.lock) {
            standIns.cloud.modify(home.email, "DetachHouseZoneDevice", buildJsonObject { put("houseIdentifier", home.houseId); put("serialNumber", serial) })
        }
        returnToApp()
        // The house in the state view model is checked first, so the pull below rebuilds the list
        // from the synced house.
        waitUntil(what = "the synced house") { ViewModelProviders.of(home.main)[StateViewModel::class.java].currentHouse.value?.devices?.isEmpty() == true }
        pull(home.main)
        waitUntil(what = "the list without it") { home.main.devicesList()?.let { rows(it) } == emptyList<String>() }
    }

    /** Pulls the devices list down, as a user's swipe does. */
    private fun pull(main: MainActivity): SwipeRefreshLayout {
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipeDevicesFragment)
        // Setting isRefreshing alone does not call the listener. The spinner is shown here and
        // onRefresh is invoked by hand, as a swipe would do both.
        swipe.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        return swipe
    }
}
