package com.garranex.mobile.settings

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.garranex.mobile.MainActivity
import com.garranex.mobile.R
import com.garranex.mobile.fragments.PromptDialogFragment
import com.garranex.mobile.fragments.settings.SettingsFragment
import com.garranex.mobile.support.AppTest
import com.garranex.mobile.support.loginToMain
import com.garranex.mobile.support.shownFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import standin.CloudStandIn
import standin.House

/**
 * The settings, houses and notifications tests log in from the app's start to the main screen of
 * an account whose house "Home" has the zone "Living room" with both heaters, and go on from the
 * Settings tab of the bottom navigation, as a user would.
 */
abstract class SettingsTestBase : AppTest() {

    lateinit var email: String
    lateinit var houseId: String

    /** Logs in to the main screen; [before] runs on the cloud stand-in once the house is made. */
    fun openMainScreen(before: CloudStandIn.() -> Unit = {}): MainActivity {
        val (user, password) = account()
        email = user
        houseId = house(email)
        cloud(before)
        return loginToMain(email, password)
    }

    /** Runs [block] on the cloud stand-in, holding its lock. */
    fun <T> cloud(block: CloudStandIn.() -> T): T = synchronized(standIns.devices.lock) { standIns.cloud.block() }

    fun storedHouse(): House = cloud { houses.getValue(houseId) }

    /** Taps Settings in the bottom navigation and waits for the settings screen. */
    fun openSettings(main: MainActivity): SettingsFragment {
        main.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.settingsFragment
        waitUntil(what = "the settings screen") { (main.shownFragment() as? SettingsFragment)?.view != null }
        return main.shownFragment() as SettingsFragment
    }

    /** Taps [button] on the shown screen and waits for the screen of type [T] it opens. */
    inline fun <reified T : Fragment> tapTo(main: MainActivity, button: Int): T {
        main.findViewById<View>(button).performClick()
        waitUntil(what = "a ${T::class.simpleName}") { (main.shownFragment() as? T)?.view != null }
        return main.shownFragment() as T
    }

    /** The dialog of type [T] the main screen shows, once its view is up. */
    inline fun <reified T : DialogFragment> shownDialog(main: MainActivity): T {
        waitUntil(what = "a ${T::class.simpleName}") { fragments(main.supportFragmentManager).filterIsInstance<T>().any { it.view != null } }
        return fragments(main.supportFragmentManager).filterIsInstance<T>().last { it.view != null }
    }

    /** The dialogs of type [T] the main screen shows now. */
    inline fun <reified T : DialogFragment> fragmentsShowing(main: MainActivity): List<T> =
        fragments(main.supportFragmentManager).filterIsInstance<T>().filter { it.view != null }

    /** Answers the prompt the main screen shows with its action button (delete, confirm). */
    fun confirmPrompt(main: MainActivity) =
        shownDialog<PromptDialogFragment>(main).requireView().findViewById<Button>(R.id.prompt_dialog_action_button).performClick()

    /** Lets the app run for [millis] of the test's time. */
    fun pause(millis: Long) {
        val end = System.currentTimeMillis() + millis
        waitUntil(millis + 5_000, "$millis ms to pass") { System.currentTimeMillis() >= end }
    }

    /** The texts of each row a list shows. */
    fun rows(list: ListView): List<List<String>> = (0 until list.childCount).map { texts(list.getChildAt(it)) }

    /** Taps the row of [list] with a text that holds [text]. */
    fun tapRow(list: ListView, text: String) {
        waitUntil(what = "a row with $text") { rows(list).any { row -> row.any { text in it } } }
        val position = rows(list).indexOfFirst { row -> row.any { text in it } }
        list.performItemClick(list.getChildAt(position), position, position.toLong())
    }

    /** On a settings option screen: taps the row with [text] in [list], then the set button. */
    fun choose(screen: Activity, list: Int, text: String, set: Int) {
        tapRow(screen.findViewById(list), text)
        screen.findViewById<View>(set).performClick()
    }

    /** The main screen the app shows once it has drawn [main] again (as a theme change does). */
    fun redrawn(main: MainActivity): MainActivity {
        var shown: MainActivity? = null
        waitUntil(what = "the main screen drawn again") {
            shown = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)
                .filterIsInstance<MainActivity>().lastOrNull { it !== main }
            shown != null
        }
        return shown!!
    }

    /** Swipes the [row] of [list] sideways with the finger, as far as most of the list's width. */
    fun swipe(list: RecyclerView, row: View) {
        val y = row.top + row.height / 2f
        val x = list.width * 0.2f
        val down = SystemClock.uptimeMillis()
        fun touch(action: Int, dx: Float, after: Long) =
            MotionEvent.obtain(down, down + after, action, x + dx, y, 0).also { list.dispatchTouchEvent(it); it.recycle() }
        touch(MotionEvent.ACTION_DOWN, 0f, 0)
        for (step in 1..10) touch(MotionEvent.ACTION_MOVE, list.width * 0.07f * step, 10L * step)
        touch(MotionEvent.ACTION_UP, list.width * 0.7f, 110)
    }
}
