/*
 * Drives the devices screen of a house with two zones and three devices. It shows the grouped list
 * first, then the plain list, then the grouped list again, and finally a pull to refresh. Rows are
 * compared as ordered text lists, so sort order is part of what is checked. The refresh step
 * changes the sensor's battery level behind the app and waits for the adapter's DeviceData to
 * carry the new telemetry.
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
        // The plain list has no zone headers, leaving three rows sorted by device name across both
        // zones.
        assertEquals(listOf("Sofa sensor", "Towel rail", "Window heater"), rows(main.devicesList()!!))
        // Once the plain list is chosen, the grouped-list icon must no longer be selected.
        assertFalse(main.findViewById<ImageButton>(R.id.devices_icon_group_list).isSelected)

        main.findViewById<ImageButton>(R.id.devices_icon_group_list).performClick()
        waitUntil(what = "the grouped list again") { main.devicesList()?.id == R.id.devices_group_list_view }

        // Pulling the list down fetches the devices' current readings.
        synchronized(standIns.devices.lock) { standIns.devices[sensor]!!.batteryLevel = 7 }
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipeDevicesFragment)
        // The refresh is started as the gesture would start it. The spinner is set by hand, and
        // the private mListener is read by reflection and called, because setting isRefreshing
        // alone does not notify the listener.
        swipe.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The adapter's items are scanned for the sensor's DeviceData, and items of other types
        // are filtered out; the wait ends only when the battery level of 7 has arrived.
        waitUntil(what = "the sensor's fresh battery level") {
            val list = main.devicesList()!!
            (0 until list.adapter.count).map { list.adapter.getItem(it) }.filterIsInstance<DeviceData>()
                .any { it.device.deviceIdentifier == sensor && it.telemetry?.batteryLevel == 7 }
        }
        // The spinner must stop once the fetch is done, or the screen would be left showing a
        // refresh in progress.
        waitUntil(what = "the refresh to end") { !swipe.isRefreshing }
    }
}
