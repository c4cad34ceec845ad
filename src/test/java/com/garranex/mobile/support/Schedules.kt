/*
 * Helpers for schedule and zone-screen tests. They write schedules to AppTest.standIns.cloud under
 * standIns.devices.lock and reach screens from the main activity. They wait on fragments, dialogs
 * and toasts by polling through waitUntil. Clicks are followed by running the main looper, so work
 * the click posted is done before the next check. settle instead runs the app for a span of
 * wall-clock time, for checks that something does not happen. The rows here returns each row's
 * cells as separate strings, unlike the joined rows used for the devices list.
 */
package com.garranex.mobile.support

import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.NumberPicker
import androidx.lifecycle.ViewModelProvider
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.garranex.mobile.MainActivity
import com.garranex.mobile.R
import com.garranex.mobile.fragments.schedules.ZoneScheduleSettingsFragment
import com.garranex.mobile.fragments.schedules.edit.ScheduleViewModel
import com.garranex.mobile.fragments.schedules.edit.entry.ScheduleTimeEditDialog
import com.garranex.mobile.fragments.zones.details.ZoneDetailsFragment
import java.time.Duration
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.House
import standin.defaultScheduleDays
import standin.modify

/**
 * Test support of the schedules area: schedules on the cloud stand-in, the main screen reached
 * through the login screen, and reading its fragments, dialogs and toasts.
 */
object Schedules {
    /**
     * The zone name these schedule tests use throughout.
     */
    const val ZONE = "Living room"

    /** Adds a schedule of the stand-in's default days to the house on the cloud stand-in, as another phone would. */
    fun cloudSchedule(email: String, house: String, name: String, zone: String? = null) = synchronized(AppTest.standIns.devices.lock) {
        // The schedule is created and its zone attached under one lock hold, so lock holders never
        // see the schedule without its zone.
        val cloud = AppTest.standIns.cloud
        cloud.modify(email, "ScheduleCreate", buildJsonObject {
            put("houseIdentifier", house); put("name", name); put("scheduleType", "AllWeek"); put("days", defaultScheduleDays())
        })
        // The zone is attached only when one is given. The schedule is found by the name just used
        // to create it.
        if (zone != null) cloud.modify(email, "ScheduleZoneAdd", buildJsonObject {
            put("houseIdentifier", house); put("name", name); put("zone", zone)
        })
    }

    /** The house as the cloud stand-in holds it now. */
    fun cloudHouse(identifier: String): House = synchronized(AppTest.standIns.devices.lock) {
        // The house is read under the lock. The !! throws for an unknown identifier.
        AppTest.standIns.cloud.houses[identifier]!!.copy()
    }

    /** Logs in from the launcher (AppTest.logIn) to the main screen of an account with a house. */
    fun AppTest.logIn(email: String, password: String): MainActivity = logIn(email to password) as MainActivity

    /** The fragment the main navigation shows now. */
    fun MainActivity.screen(): Fragment =
        supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments.last()

    /** Waits until the main navigation shows a fragment of type [T]. */
    inline fun <reified T : Fragment> AppTest.waitForScreen(main: MainActivity): T {
        // A fragment of type T may be shown before it resumes, so both must hold. last() is the
        // most recently added child of the navigation host.
        waitUntil(what = "screen ${T::class.simpleName}") { main.screen() is T && main.screen().isResumed }
        return main.screen() as T
    }

    /** Taps the bottom navigation's schedules item. */
    fun MainActivity.openSchedulesTab() {
        findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.scheduleFragment
    }

    /** Taps the row of a list view that shows [text]. */
    fun AppTest.clickRow(list: ListView, text: String) {
        // Here each row is a list of cells, so `text in it` needs a cell equal to text, not a
        // substring of one.
        val index = rows(list).indexOfFirst { text in it }
        // On failure, the message lists every row that was found.
        check(index >= 0) { "no row '$text' in ${rows(list)}" }
        shadowOf(list).performItemClick(index)
        // Idling runs what the item click posted, such as a navigation, before returning.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * From the main screen: the zone's row in the zones list, its details, and there the schedule
     * icon, which opens the zone's schedule settings.
     */
    fun AppTest.openZoneScheduleSettings(main: MainActivity): ZoneScheduleSettingsFragment {
        // A var is needed so the polling lambda can hand back the list it found.
        var zones: ListView? = null
        waitUntil(what = "the zones list") {
            zones = main.findViewById(R.id.zones_list_view)
            // The wait ends only when the list holds exactly one zone, so this path expects a
            // house with a single zone.
            zones?.adapter?.count == 1
        }
        shadowOf(zones!!).performItemClick(0)
        waitForScreen<ZoneDetailsFragment>(main)
        var icon: View? = null
        waitUntil(what = "the zone's schedule icon") {
            // The screen's view may still be null while navigation finishes, hence the safe calls.
            icon = main.screen().view?.findViewById(R.id.zone_details_schedule)
            icon?.isShown == true
        }
        click(icon!!)
        // The screen type is inferred from this function's return type,
        // ZoneScheduleSettingsFragment.
        return waitForScreen(main)
    }

    /** Waits until [manager] shows a dialog of type [T]. */
    inline fun <reified T : DialogFragment> AppTest.waitForDialog(manager: FragmentManager): T {
        // The wait needs a resumed dialog of type T. The result is the last fragment of that type
        // in manager.
        waitUntil(what = "dialog ${T::class.simpleName}") { manager.fragments.any { it is T && it.isResumed } }
        return manager.fragments.last { it is T } as T
    }

    /** Whether [manager] no longer shows a dialog of type [T]. */
    inline fun <reified T : DialogFragment> gone(manager: FragmentManager) = manager.fragments.none { it is T && it.isAdded }

    /** The rows a list view shows, laid out as on a screen. */
    fun AppTest.rows(list: ListView): List<List<String>> {
        // populateItems lays the list out, so childCount and getChildAt give the rows as they
        // would appear on screen.
        shadowOf(list).populateItems()
        return (0 until list.childCount).map { texts(list.getChildAt(it)) }
    }

    /**
     * Runs [action] and waits for the toast it shows, [text] (the app shows toasts from threads of
     * their own).
     */
    fun AppTest.expectToast(text: String, action: () -> Unit) {
        // Counting toasts before the action keeps an earlier toast with the same text from passing
        // the check.
        val before = ShadowToast.shownToastCount()
        action()
        waitUntil(what = "toast '$text'") { ShadowToast.shownToastCount() > before && ShadowToast.getTextOfLatestToast() == text }
    }

    /** The schedule being edited, as the schedule screens share it, as "HH:MM-HH:MM" ranges per day group. */
    fun MainActivity.editedRanges(): List<List<String>> =
        ViewModelProvider(this).get(ScheduleViewModel::class.java).scheduleDefinition!!.entries.map { group ->
            group.entries.map { "%02d:%02d-%02d:%02d".format(it.from.hours, it.from.minutes, it.to.hours, it.to.minutes) }
        }

    /** Sets a 24-hour time dialog's pickers (15-minute steps) and saves. */
    fun setTime(dialog: ScheduleTimeEditDialog, hours: Int, minutes: Int) {
        // Setting value directly does not notify the pickers' listeners, so what happens next
        // depends on what save reads.
        dialog.requireView().findViewById<NumberPicker>(R.id.hours_number_picker).value = hours
        // The minutes picker holds 15-minute steps, so the value is the step index. For example,
        // 45 becomes 3, and 50 also becomes 3 because the division truncates.
        dialog.requireView().findViewById<NumberPicker>(R.id.minutes_number_picker).value = minutes / 15
        click(dialog.requireView().findViewById(R.id.save_button))
    }

    /** Lets the app run for [millis] (main looper and background work), for checks that nothing happens. */
    fun settle(millis: Long = 1_000) {
        // The span is wall-clock time, so background threads get real time to run.
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            // Each pass moves the main looper's clock 50 ms and sleeps at least 20 ms. The default
            // 1000 ms therefore gives at most 50 passes, or up to 2.5 s of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /** Clicks [view] and lets the main looper run what it posted. */
    fun click(view: View) {
        // performClick runs the listener at once. The idle then runs anything it posted to the
        // main looper.
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
