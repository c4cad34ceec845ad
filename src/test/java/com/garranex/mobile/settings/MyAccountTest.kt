/*
 * Drives the My account settings screen to change the temperature unit, the time format and the
 * language, and checks that each choice reaches the account's stored settings. Each setting opens
 * its own screen, where one row is tapped first and then the wanted row is chosen and set, so only
 * the final choice may be stored. The unit is also checked on the main screen's readings, and the
 * language on the JVM's default locale. Since the language changes that locale, it is saved when
 * the test object is made and restored after each test.
 */
package com.garranex.mobile.settings

import android.view.View
import com.garranex.mobile.MainActivity
import com.garranex.mobile.R
import com.garranex.mobile.SetLanguageActivity
import com.garranex.mobile.SetTemperatureUnitActivity
import com.garranex.mobile.SetTimeFormatActivity
import com.garranex.mobile.fragments.MainStartFragment
import com.garranex.mobile.fragments.settings.MyAccountFragment
import com.garranex.mobile.support.shownFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Locale

class MyAccountTest : SettingsTestBase() {

    private val locale = Locale.getDefault()

    /** The app sets the JVM's default locale to the language chosen; the next test starts as before. */
    @After
    fun restoreLocale() = Locale.setDefault(locale)

    /**
     * Accounts are read under the lowercased address. getValue throws if no account is stored
     * under that key, which fails the test.
     */
    private fun settingsOf(email: String) = cloud { accounts.getValue(email.lowercase()).settings }

    private fun openMyAccount(main: MainActivity) {
        openSettings(main)
        tapTo<MyAccountFragment>(main, R.id.settings_my_account_button)
    }

    @Test
    fun temperatureUnitTimeFormatAndLanguageAreTheAccountsSettings() {
        val main = openMainScreen()
        openMyAccount(main)
        waitUntil(what = "the account's e-mail") { email in texts(main.window.decorView) }
        // The account logged in with its e-mail and password, so its password can be changed.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.settings_my_account_change_pass_button).visibility)

        main.findViewById<View>(R.id.settings_my_account_temp_unit_button).performClick()
        val units = follow<SetTemperatureUnitActivity>(nextStarted())
        // A row tapped before the chosen one is not what is set.
        tapRow(units.findViewById(R.id.set_temperature_unit_list_view), "Celsius")
        // Fahrenheit, not the Celsius row tapped just before, must be the stored unit.
        choose(units, R.id.set_temperature_unit_list_view, "Fahrenheit", R.id.set_temperature_unit_set_button)
        waitUntil(what = "the unit screen to close") { units.isFinishing }
        waitUntil(what = "the unit in the account's settings") { settingsOf(email).temperatureUnit == "Fahrenheit" }
        // The main screen's zone now shows its readings in degrees Fahrenheit.
        main.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.mainStartFragment
        waitUntil(what = "the main screen") { main.shownFragment() is MainStartFragment }
        // U+2109 is the single-character degree Fahrenheit sign and U+2103 the degree Celsius
        // sign. At least one Fahrenheit reading must appear, and no Celsius reading may remain.
        waitUntil(what = "readings in Fahrenheit") { texts(main.window.decorView).any { it.contains("\u2109") } }
        assertTrue(texts(main.window.decorView).none { it.contains("\u2103") })

        openMyAccount(main)
        main.findViewById<View>(R.id.settings_my_account_time_unit_button).performClick()
        val formats = follow<SetTimeFormatActivity>(nextStarted())
        tapRow(formats.findViewById(R.id.set_time_format_list_view), "24")
        choose(formats, R.id.set_time_format_list_view, "12", R.id.set_time_format_set_button)
        waitUntil(what = "the format screen to close") { formats.isFinishing }
        // The row is labelled 12, but the value stored for it is T12.
        waitUntil(what = "the time format in the account's settings") { settingsOf(email).timeFormat == "T12" }

        main.findViewById<View>(R.id.settings_my_account_language_button).performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        // The language screen is started for a result. It is therefore built from the request's
        // intent and set up directly, rather than followed like the other two screens.
        val languages = Robolectric.buildActivity(SetLanguageActivity::class.java, request.intent).setup().get()
        tapRow(languages.findViewById(R.id.set_language_list_view), "English")
        choose(languages, R.id.set_language_list_view, "Deutsch", R.id.set_language_set_button)
        waitUntil(what = "the language screen to close") { languages.isFinishing }
        // Only the result code goes back to the main screen; no result intent is passed.
        shadowOf(main).receiveResult(request.intent, shadowOf(languages).resultCode, null)
        // Choosing Deutsch stores de-DE and also makes the default locale's language de.
        waitUntil(what = "the language in the account's settings") { settingsOf(email).language == "de-DE" }
        assertEquals("de", Locale.getDefault().language)
        // The unit and time format are checked again, so that changing the language is shown to
        // leave them as set.
        assertEquals("Fahrenheit", settingsOf(email).temperatureUnit)
        assertEquals("T12", settingsOf(email).timeFormat)
    }
}
