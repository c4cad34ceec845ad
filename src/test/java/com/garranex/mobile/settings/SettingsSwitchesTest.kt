/*
 * Drives the settings switches the way a user taps them, and checks that each choice reaches two
 * places: the house stored in the cloud and the house the app's StateViewModel holds. The dark
 * theme test has to follow the activity through its redraw, because a night mode change replaces
 * the MainActivity instance and later lookups must use the new one. The second test goes from
 * settings into the operating mode and notifications screens. Each wait there must see a change
 * land before the next tap, and the final asserts check that later saves did not overwrite earlier
 * ones.
 */
package com.garranex.mobile.settings

import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.ViewModelProviders
import com.garranex.mobile.MainActivity
import com.garranex.mobile.R
import com.garranex.mobile.fragments.settings.NotificationsSettingsFragment
import com.garranex.mobile.fragments.settings.OperatingModeFragment
import com.garranex.mobile.fragments.settings.SettingsFragment
import com.garranex.mobile.support.shownFragment
import com.garranex.mobile.view.components.PreferenceHelper
import com.garranex.mobile.view.components.StateViewModel
import com.suke.widget.SwitchButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsSwitchesTest : SettingsTestBase() {

    /** A tap on a switch: it flips, and tells its listener. */
    private fun tap(main: MainActivity, switch: Int) = main.findViewById<SwitchButton>(switch).toggle()

    /**
     * Reads through cloud, so under the devices lock. The polling waits below call it again and
     * again, so each call sees the latest saved configuration.
     */
    private fun configuration() = storedHouse().configuration

    /** The night mode is the JVM's: what the app's start sets (light) holds for the next test. */
    @After
    fun lightAgain() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

    @Test
    fun darkThemeOnAndOff() {
        var main = openMainScreen()
        openSettings(main)
        // A fresh account starts in light mode, which is also what lightAgain restores after every
        // test.
        assertFalse(main.findViewById<SwitchButton>(R.id.dark_mode_switch).isChecked)

        tap(main, R.id.dark_mode_switch)
        // The choice is kept for the app's next start and the screen is drawn again, dark.
        main = redrawn(main)
        // The preference read back here is the one the app reads on its next start.
        assertTrue(PreferenceHelper.getInstance().getBoolean("useDarkTheme"))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // The new activity rebuilds its fragments, so its switch can only be read once the
        // settings fragment has a view again.
        waitUntil(what = "the settings screen again") { (main.shownFragment() as? SettingsFragment)?.view != null }
        assertTrue(main.findViewById<SwitchButton>(R.id.dark_mode_switch).isChecked)

        // Taps the switch in the redrawn activity, not in the one the test opened first.
        tap(main, R.id.dark_mode_switch)
        // The activity returned here is not kept. Only the stored preference and the JVM-wide
        // night mode are checked after switching back.
        redrawn(main)
        assertFalse(PreferenceHelper.getInstance().getBoolean("useDarkTheme"))
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }

    /** The house as the app holds it: the screens show it, and the next change starts from it. */
    private fun shown(main: MainActivity) = ViewModelProviders.of(main).get(StateViewModel::class.java).currentHouse.value!!.configuration

    @Test
    fun holidayModeOperatingModeAndNotificationsGoToTheHouse() {
        val main = openMainScreen()
        openSettings(main)
        // Gives the settings screen half a second of the app's time before the first tap.
        pause(500)
        tap(main, R.id.holiday_mode_switch)
        // Both sides must agree, polled together: the stored house and the view model's current
        // house.
        waitUntil(what = "holiday mode in the house") { configuration().holidayMode && shown(main).holidayMode }

        tapTo<OperatingModeFragment>(main, R.id.settings_operating_mode_button)
        // The operating mode screen first marks the house's current mode, and the test expects it
        // on mode_bal_img before selecting comfort.
        waitUntil(what = "the house's mode shown") { main.findViewById<View>(R.id.mode_bal_img).isSelected }
        main.findViewById<View>(R.id.mode_com_img).performClick()
        // The cloud stores the working mode as a string, while the view model's mode is compared
        // by its name.
        waitUntil(what = "comfort mode in the house") { configuration().workingMode == "Comfort" && shown(main).workingMode.name == "Comfort" }
        // Comfort is marked, with its warning.
        waitUntil(what = "comfort shown") { main.findViewById<View>(R.id.mode_com_img).isSelected }
        // Selecting comfort clears the previous mode's mark, so only one mode image is selected.
        assertFalse(main.findViewById<View>(R.id.mode_bal_img).isSelected)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.operating_mode_warning_container).visibility)

        // Back leaves the operating mode screen for settings, which the next wait confirms before
        // the notifications button is tapped.
        main.onBackPressed()
        waitUntil(what = "the settings screen") { (main.shownFragment() as? SettingsFragment)?.view != null }
        tapTo<NotificationsSettingsFragment>(main, R.id.settings_notifications_button)
        // The open window switch being on shows the screen has loaded the house's preferences, so
        // the taps below start from them.
        waitUntil(what = "the house's preferences shown") { main.findViewById<SwitchButton>(R.id.open_window_notification_switch).isChecked }
        tap(main, R.id.low_batter_notification_switch)
        // Each of the first three taps turns a notification off. Each wait checks both the cloud
        // and the view model before the next tap.
        waitUntil(what = "no low battery notifications") { !configuration().notifyAboutLowBatteryState && !shown(main).notifyAboutLowBatteryState }
        tap(main, R.id.open_window_notification_switch)
        waitUntil(what = "no open window notifications") { !configuration().notifyAboutOpenWindow && !shown(main).notifyAboutOpenWindow }
        tap(main, R.id.lack_of_external_sensor_notification_switch)
        waitUntil(what = "no missing sensor notifications") { !configuration().notifyAboutMissingTemperatureSensor && !shown(main).notifyAboutMissingTemperatureSensor }
        tap(main, R.id.schedule_start_notification_card_switch)
        // Schedule start notifications start off, so this tap turns them on.
        waitUntil(what = "schedule start notifications") { configuration().notifyAboutScheduleStart && shown(main).notifyAboutScheduleStart }
        // Two switches changed together both reach the house.
        tap(main, R.id.low_batter_notification_switch)
        // Tapped with no wait in between, so the second save starts before the first is confirmed.
        tap(main, R.id.open_window_notification_switch)
        waitUntil(what = "both notifications on again") { configuration().notifyAboutLowBatteryState && configuration().notifyAboutOpenWindow }
        // After both are seen, a further second passes, so a late answer to either save has time
        // to undo the other before the assert.
        pause(1_000)
        assertTrue(configuration().notifyAboutLowBatteryState && configuration().notifyAboutOpenWindow)
        // Each change kept the others: holiday and comfort mode are still on.
        assertTrue(configuration().holidayMode)
        assertEquals("Comfort", configuration().workingMode)
    }
}
