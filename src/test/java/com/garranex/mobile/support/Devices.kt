/*
 * Helpers that set up devices for device-screen tests and drive the app to show them. They build a
 * house on AppTest.standIns.cloud, registering each device in AppTest.standIns.devices. They then
 * log in through the real screens, open the devices list and read its rows, details and dialogs.
 * All writes to the shared standIns state happen under standIns.devices.lock, the same lock heater
 * and cloudDevice read under. devicesHome keeps a fixed order: house first, then the caller's
 * before hook, then log-in and navigation, so the app's first load already sees everything set up.
 */
package com.garranex.mobile.support

import android.view.View
import android.widget.ListView
import android.widget.NumberPicker
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.garranex.mobile.MainActivity
import com.garranex.mobile.R
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.fragments.devices.DevicesFragment
import com.garranex.mobile.fragments.devices.details.DeviceDetailsFragment
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import standin.modify
import java.util.concurrent.atomic.AtomicInteger

/**
 * Shared by every test in the JVM. incrementAndGet gives each call its own number even from
 * several threads. For example, with the counter at 6, newSerial(3) gives "GNXT00007#3". %05d pads
 * to five digits and simply widens past 99999.
 */
private val serialCounter = AtomicInteger()

/**
 * A new serial number for a device of the given type (1 heater, 2 built-in heater, 3 thermostatic
 * head, 4 temperature sensor, 5 window sensor), unique in the test JVM.
 */
fun newSerial(type: Int): String = "GNXT%05d#%d".format(serialCounter.incrementAndGet(), type)

/**
 * Makes a house on the cloud stand-in for [email], as the app's create-house, add-zone and
 * add-device requests would: one zone per key of [zones], holding the devices (serial to name)
 * given, each one also simulated on the home network. Returns the house's identifier.
 */
fun AppTest.houseWithDevices(email: String, zones: Map<String, List<Pair<String, String>>>): String =
    synchronized(AppTest.standIns.devices.lock) {
        // The whole house is built under the lock. Any other code that takes it sees the house
        // either before the first request or after the last one, never half-built.
        val cloud = AppTest.standIns.cloud
        // The created house's identifier is needed by every later request. The !! stops here with
        // a NullPointerException if modify returns null.
        val house = cloud.modify(email, "CreateHouse", buildJsonObject { put("name", "Home"); put("timeZone", "Europe/Warsaw") })!!
        // Each zone is attached before its devices, because the device request names the zone by
        // houseZoneName.
        for ((zone, devices) in zones) {
            cloud.modify(email, "AttachHouseZone", buildJsonObject {
                put("houseIdentifier", house.identifier); put("houseZoneName", zone); put("houseZoneIcon", "couch")
            })
            for ((serial, name) in devices) {
                // The serial is registered on the devices side before the cloud record that names
                // it is created.
                AppTest.standIns.devices.add(serial)
                cloud.modify(email, "AttachHouseZoneDevice", buildJsonObject {
                    put("houseIdentifier", house.identifier); put("houseZoneName", zone)
                    put("serialNumber", serial); put("deviceName", name)
                    // Only serials of type 1 or 2, the two heater kinds in newSerial's list, get a
                    // heating power. For example, "GNXT00007#1" gets 1000, while "GNXT00008#4"
                    // gets none.
                    if (serial.endsWith("#1") || serial.endsWith("#2")) put("heatingPowerCapabilities", 1000)
                })
            }
        }
        // This is the value of the synchronized block and so the function's result.
        house.identifier
    }

/**
 * Starts the app from its launcher, logs in on LoginActivity and follows it to MainActivity. The
 * app's services and storage outlive a test in this JVM, so a session an earlier test left is
 * first logged out through the app's own auth service, as its log-out does.
 */
fun AppTest.loginToMain(email: String, password: String): MainActivity {
    // A leftover session from an earlier test would skip the login screen. The check and log-out
    // run in a coroutine, and the caller polls for it to finish rather than blocking.
    val leftover = GlobalScope.launch {
        if (GarraNexClient.authService.isLoggedIn()) GarraNexClient.authService.logoutUser()
    }
    // The wait must end before the launcher starts, or the app could still see the old session.
    waitUntil(what = "the log-out of an earlier session") { leftover.isCompleted }
    // Drains the activity starts Robolectric has recorded so far, so the starts read during logIn
    // belong to this login only.
    while (shadowOf(app).nextStartedActivity != null) Unit
    val main = logIn(email to password)
    // Fails with the actual class in the message before the cast can throw.
    assertEquals(MainActivity::class.java, main.javaClass)
    return main as MainActivity
}

/** Pairs the devices on the cloud stand-in, as the app's GroupDevices request does (the group named after the first). */
fun groupOnCloud(email: String, houseId: String, serials: List<String>) = synchronized(AppTest.standIns.devices.lock) {
    // Example: serials ["A", "B"] send groupId "A" and destinationDevices ["A", "B"]. An empty
    // list throws from first() before any request is sent.
    AppTest.standIns.cloud.modify(email, "GroupDevices", buildJsonObject {
        put("houseIdentifier", houseId); put("groupId", serials.first())
        put("destinationDevices", JsonArray(serials.map { JsonPrimitive(it) }))
    })
}

/** The fragment MainActivity's navigation shows now. */
fun MainActivity.shownFragment(): Fragment? =
    supportFragmentManager.findFragmentById(R.id.nav_host_fragment)?.childFragmentManager?.primaryNavigationFragment

/** Taps Devices in the bottom navigation and waits for the devices screen. */
fun AppTest.openDevices(main: MainActivity): DevicesFragment {
    // Setting selectedItemId runs the view's item-selected listener, as a tap would.
    main.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.devicesFragment
    // The fragment changes only after navigation has run, so the cast below waits for it.
    waitUntil(what = "the devices screen") { main.shownFragment() is DevicesFragment }
    return main.shownFragment() as DevicesFragment
}

/** The list the devices screen shows now: the plain list or the list grouped by zone. */
fun MainActivity.devicesList(): ListView? =
    findViewById<ListView?>(R.id.devices_list_view) ?: findViewById(R.id.devices_group_list_view)

/** Each row of a list as the texts it shows, joined by " | ". */
fun AppTest.rows(list: ListView): List<String> =
    (0 until (list.adapter?.count ?: 0)).map { texts(list.adapter.getView(it, null, list)).joinToString(" | ") }

/** Taps the row that shows [name] in the devices list and waits for the device's details. */
fun AppTest.openDevice(main: MainActivity, name: String): DeviceDetailsFragment {
    // rows joins all of a row's texts with " | ", so this matches only a row whose sole text is
    // exactly name. A row that also shows a status would not match.
    waitUntil(what = "a row for $name") { main.devicesList()?.let { rows(it).contains(name) } == true }
    val list = main.devicesList()!!
    // If several rows match, the first one is opened.
    val position = rows(list).indexOf(name)
    // The row is clicked with a freshly built view and an id of 0, which is enough to call the
    // list's item-click listener.
    list.performItemClick(list.adapter.getView(position, null, list), position, 0)
    // The fragment is found before its view is created, so the wait is on the view rather than on
    // the fragment's type.
    waitUntil(what = "the details of $name") { (main.shownFragment() as? DeviceDetailsFragment)?.view != null }
    return main.shownFragment() as DeviceDetailsFragment
}

/** The serial's simulated device, read under the stand-ins' lock. */
fun <T> heater(serial: String, read: standin.DeviceState.() -> T): T =
    synchronized(AppTest.standIns.devices.lock) { AppTest.standIns.devices[serial]!!.read() }

/** The text of a TextView of [view]. */
fun View.text(id: Int): String = findViewById<android.widget.TextView>(id).text.toString()

/** The dialog of type [T] that [host] shows, once its view is up. */
inline fun <reified T : DialogFragment> AppTest.dialog(host: Fragment): T {
    // The newest dialog of type T counts as up once its view exists. The lookup only searches
    // host's child fragment manager.
    waitUntil(what = "a ${T::class.simpleName}") { host.childFragmentManager.fragments.filterIsInstance<T>().lastOrNull()?.view != null }
    return host.childFragmentManager.fragments.filterIsInstance<T>().last()
}

/**
 * Turns the picker to the option at [index] as a user's flick would: the value changes and the
 * picker tells its listener. (NumberPicker's setValue does not notify; its flick does, through
 * the private setValueInternal.)
 */
fun NumberPicker.turnTo(index: Int) {
    // The reflected signature is (int, boolean), and true asks for the listener call. index is the
    // picker's value itself, not an offset from the current one.
    NumberPicker::class.java.getDeclaredMethod("setValueInternal", Int::class.java, Boolean::class.java)
        .apply { isAccessible = true }.invoke(this, index, true)
}

/** A house of one account on the cloud stand-in, logged in and showing the devices screen. */
class DevicesHome(val email: String, val houseId: String, val main: MainActivity) {
    /**
     * The house is re-read on every access, so it reflects cloud changes made since. The !! throws
     * if houseId is no longer among the houses.
     */
    val house get() = AppTest.standIns.cloud.houses[houseId]!!
    /** The cloud's record of the device with [serial]. */
    fun cloudDevice(serial: String) = synchronized(AppTest.standIns.devices.lock) {
        // The match ignores case, takes the first device across all zones, and gives null when no
        // zone holds the serial.
        house.zones.flatMap { it.devices }.firstOrNull { it.deviceIdentifier.equals(serial, true) }
    }
}

/** An account with a house holding [zones] (zone name to serial and device name), logged in from the start, on the devices screen. */
fun AppTest.devicesHome(zones: Map<String, List<Pair<String, String>>>, before: (email: String, houseId: String) -> Unit = { _, _ -> }): DevicesHome {
    // Each call makes a fresh account, so tests do not share houses.
    val (email, password) = account()
    val houseId = houseWithDevices(email, zones)
    // before runs after the house exists but before log-in, so anything it adds is part of the
    // app's first load.
    before(email, houseId)
    val main = loginToMain(email, password)
    openDevices(main)
    return DevicesHome(email, houseId, main)
}
