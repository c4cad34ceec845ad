package com.garranex.mobile.support

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.garranex.mobile.LoginActivity
import com.garranex.mobile.MainActivity
import com.garranex.mobile.R
import com.garranex.mobile.SplashActivity
import com.garranex.mobile.fragments.schedules.ZoneScheduleSettingsFragment
import com.garranex.mobile.fragments.zones.details.ZoneDetailsFragment
import com.garranex.mobile.core.api.GarraNexClient
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.House
import standin.defaultScheduleDays
import standin.modify

/**
 * Test support of the schedules area: a house on the cloud stand-in (a zone with a heater), the way
 * from the launcher through the login screen to MainActivity, and reading the main screen's
 * fragments, dialogs and toasts.
 */
object Schedules {
    const val ZONE = "Living room"

    /**
     * Creates a house for [email] on the cloud stand-in, with zone [ZONE] holding a heater of its
     * own on the home network (see [heater]).
     */
    fun AppTest.scheduleHouse(email: String, name: String = "Home"): House = synchronized(AppTest.standIns.devices.lock) {
        val cloud = AppTest.standIns.cloud
        val house = cloud.modify(email, "CreateHouse", buildJsonObject { put("name", name); put("timeZone", "UTC") })!!
        // AppTest.HEATERS' "#1#HT" form is one the cloud stand-in reads no device type from, and a
        // device belongs to one house, so each house gets a heater in the plain "#1" form.
        val serial = "GNXSCHED${house.identifier.take(8).uppercase()}#1"
        AppTest.standIns.devices.add(serial)
        cloud.modify(email, "AttachHouseZone", buildJsonObject {
            put("houseIdentifier", house.identifier); put("houseZoneName", ZONE); put("houseZoneIcon", "couch")
        })
        cloud.modify(email, "AttachHouseZoneDevice", buildJsonObject {
            put("houseIdentifier", house.identifier); put("houseZoneName", ZONE)
            put("serialNumber", serial); put("deviceName", "Heater")
        })
        house
    }

    /** The serial number of the heater in the house's zone. */
    fun heater(house: House): String = cloudHouse(house.identifier).zones.single().devices.single().deviceIdentifier

    /** Adds a schedule of the stand-in's default days to the house on the cloud stand-in, as another phone would. */
    fun AppTest.cloudSchedule(email: String, house: House, name: String, zone: String? = null) = synchronized(AppTest.standIns.devices.lock) {
        val cloud = AppTest.standIns.cloud
        cloud.modify(email, "ScheduleCreate", buildJsonObject {
            put("houseIdentifier", house.identifier); put("name", name); put("scheduleType", "AllWeek"); put("days", defaultScheduleDays())
        })
        if (zone != null) cloud.modify(email, "ScheduleZoneAdd", buildJsonObject {
            put("houseIdentifier", house.identifier); put("name", name); put("zone", zone)
        })
    }

    /** The house as the cloud stand-in holds it now. */
    fun cloudHouse(identifier: String): House = synchronized(AppTest.standIns.devices.lock) {
        AppTest.standIns.cloud.houses[identifier]!!.copy()
    }

    /** From the launcher: the login screen, the e-mail and password typed and sent, up to MainActivity. */
    fun AppTest.logIn(email: String, password: String): MainActivity {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val login = follow<LoginActivity>(nextStarted())
        login.findViewById<EditText>(R.id.address_text).setText(email)
        login.findViewById<EditText>(R.id.password_text).setText(password)
        login.findViewById<Button>(R.id.login_button).performClick()
        follow<android.app.Activity>(nextStarted())
        val main = nextStarted()
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        return follow(main)
    }

    /**
     * Logs out as the app's logout does. The app's services are singletons that outlive one test's
     * application, so each test that logs in logs out after itself.
     */
    fun AppTest.logOut() {
        val done = AtomicBoolean(false)
        // Off the main thread, which the logout returns to for its last steps.
        thread { runBlocking { GarraNexClient.authService.logoutUser() }; done.set(true) }
        waitUntil(what = "the logout") { done.get() }
    }

    /** The fragment the main navigation shows now. */
    fun MainActivity.screen(): Fragment =
        supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments.last()

    /** Waits until the main navigation shows a fragment of type [T]. */
    inline fun <reified T : Fragment> AppTest.waitForScreen(main: MainActivity): T {
        waitUntil(what = "screen ${T::class.simpleName}") { main.screen() is T && main.screen().isResumed }
        return main.screen() as T
    }

    /** Taps the bottom navigation's schedules item. */
    fun MainActivity.openSchedulesTab() {
        findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.scheduleFragment
    }

    /** Taps the row of a list view that shows [text]. */
    fun AppTest.clickRow(list: ListView, text: String) {
        val index = rows(list).indexOfFirst { text in it }
        check(index >= 0) { "no row '$text' in ${rows(list)}" }
        shadowOf(list).performItemClick(index)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * From the main screen: the zone's row in the zones list, its details, and there the schedule
     * icon, which opens the zone's schedule settings.
     */
    fun AppTest.openZoneScheduleSettings(main: MainActivity): ZoneScheduleSettingsFragment {
        var zones: ListView? = null
        waitUntil(what = "the zones list") {
            zones = main.findViewById(R.id.zones_list_view)
            zones?.adapter?.count == 1
        }
        shadowOf(zones!!).performItemClick(0)
        waitForScreen<ZoneDetailsFragment>(main)
        var icon: View? = null
        waitUntil(what = "the zone's schedule icon") {
            icon = main.screen().view?.findViewById(R.id.zone_details_schedule)
            icon?.isShown == true
        }
        click(icon!!)
        return waitForScreen(main)
    }

    /** Waits until [manager] shows a dialog of type [T]. */
    inline fun <reified T : DialogFragment> AppTest.waitForDialog(manager: FragmentManager): T {
        waitUntil(what = "dialog ${T::class.simpleName}") { manager.fragments.any { it is T && it.isResumed } }
        return manager.fragments.last { it is T } as T
    }

    /** Whether [manager] no longer shows a dialog of type [T]. */
    inline fun <reified T : DialogFragment> gone(manager: FragmentManager) = manager.fragments.none { it is T && it.isAdded }

    /** The rows a list view shows, laid out as on a screen. */
    fun AppTest.rows(list: ListView): List<List<String>> {
        shadowOf(list).populateItems()
        return (0 until list.childCount).map { texts(list.getChildAt(it)) }
    }

    /** Waits for a toast with [text] (the app shows toasts from threads of their own). */
    fun AppTest.waitForToast(text: String) = waitUntil(what = "toast '$text'") { ShadowToast.showedToast(text) }

    /** Whether a toast with [text] was shown. */
    fun toasted(text: String) = ShadowToast.showedToast(text)

    /** Clicks [view] and lets the main looper run what it posted. */
    fun click(view: View) {
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
