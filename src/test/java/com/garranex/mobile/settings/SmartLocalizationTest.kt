package com.garranex.mobile.settings

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.widget.Button
import android.widget.NumberPicker
import com.garranex.mobile.MainActivity
import com.garranex.mobile.R
import com.garranex.mobile.core.utils.PermissionsHelper
import com.garranex.mobile.fragments.settings.RangeDialogFragment
import com.garranex.mobile.fragments.settings.SmartLocalizationFragment
import com.suke.widget.SwitchButton
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import standin.modify

class SmartLocalizationTest : SettingsTestBase() {

    /** The main screen of a house with an address, so Settings opens smart localization. */
    private fun openSmartLocalization(tracking: Boolean = false): Pair<MainActivity, SmartLocalizationFragment> {
        val main = openMainScreen {
            modify(email, "UpdateHouseInfo", buildJsonObject {
                put("houseIdentifier", houseId); put("latitude", 52.23); put("longitude", 21.01); put("city", "Warsaw")
            })
            // Accounts are keyed by the lowercased e-mail, the key account() stores them under.
            accounts.getValue(email.lowercase()).allowTracking = tracking
        }
        openSettings(main)
        val screen = tapTo<SmartLocalizationFragment>(main, R.id.settings_smart_localization_card)
        pause(500)
        return main to screen
    }

    private fun switch(main: MainActivity) = main.findViewById<SwitchButton>(R.id.smart_switch)

    private fun tracking() = cloud { accounts.getValue(email.lowercase()).allowTracking }

    @Test
    fun smartLocalizationOnAndOff() {
        // With every location permission already granted, toggling the switch goes straight to the
        // settings check; the refusal test grants none and so meets the explanatory prompt and the
        // request.
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        )
        val (main, screen) = openSmartLocalization()
        switch(main).toggle()
        waitUntil(what = "the switch on") { switch(main).isChecked }
        pause(1_000)
        // With the permission granted the app asks Play services to check the phone's location
        // settings; there are none under Robolectric, so the system's answer to that request
        // (location on) is handed to the screen as the system would.
        screen.onActivityResult(PermissionsHelper.REQUEST_CHECK_SETTINGS, Activity.RESULT_OK, null)
        waitUntil(what = "smart localization on in the house") { storedHouse().configuration.smartLocalization }
        waitUntil(what = "location tracking allowed") { tracking() }

        switch(main).toggle()
        waitUntil(what = "smart localization off in the house") { !storedHouse().configuration.smartLocalization }
    }

    @Test
    fun refusingTheLocationPermissionTurnsTheSwitchBackOff() {
        // Tracking starts allowed, so the wait for it to turn false shows that the refusal itself
        // changed it.
        val (main, _) = openSmartLocalization(tracking = true)
        switch(main).toggle()
        // The app first says why it needs the location, then asks for the permission.
        confirmPrompt(main)
        waitUntil(what = "the permission request") { shadowOf(main).lastRequestedPermission != null }
        // Answers the request the activity made, with its own code and permission list, each one
        // denied.
        main.onRequestPermissionsResult(
            shadowOf(main).lastRequestedPermission.requestCode,
            shadowOf(main).lastRequestedPermission.requestedPermissions,
            IntArray(shadowOf(main).lastRequestedPermission.requestedPermissions.size) { PackageManager.PERMISSION_DENIED },
        )
        waitUntil(what = "location tracking refused") { !tracking() }
        waitUntil(what = "the switch off") { !switch(main).isChecked }
        assertFalse(storedHouse().configuration.smartLocalization)
    }

    @Test
    fun theRangeIsOneToThirtyKilometres() {
        val (main, _) = openSmartLocalization()
        main.findViewById<Button>(R.id.settings_range_button).performClick()
        var picker = shownDialog<RangeDialogFragment>(main).requireView().findViewById<NumberPicker>(R.id.input_range)
        // Only the indices from minValue through maxValue are offered, so the list is cut to that
        // span, both ends included.
        assertEquals(
            listOf("1 km", "2 km", "3 km", "5 km", "10 km", "15 km", "20 km", "25 km", "30 km"),
            picker.displayedValues.toList().subList(picker.minValue, picker.maxValue + 1),
        )
        picker.value = picker.maxValue
        shownDialog<RangeDialogFragment>(main).requireView().findViewById<Button>(R.id.submit_button).performClick()
        // The range is stored in metres: the 30 km entry becomes 30_000.0.
        waitUntil(what = "a range of 30 km") { storedHouse().configuration.locationHouseRangeInMeters == 30_000.0 }

        pause(500)
        main.findViewById<Button>(R.id.settings_range_button).performClick()
        picker = shownDialog<RangeDialogFragment>(main).requireView().findViewById(R.id.input_range)
        // The picker starts at the house's range.
        assertEquals("30 km", picker.displayedValues[picker.value])
        // minValue is the first offered entry, which the first assertion showed is 1 km, stored as
        // 1_000.0.
        picker.value = picker.minValue
        shownDialog<RangeDialogFragment>(main).requireView().findViewById<Button>(R.id.submit_button).performClick()
        waitUntil(what = "a range of 1 km") { storedHouse().configuration.locationHouseRangeInMeters == 1_000.0 }

        // The dialog comes back when the screen turns.
        main.findViewById<Button>(R.id.settings_range_button).performClick()
        shownDialog<RangeDialogFragment>(main)
        // rotate recreates the activity from its saved state and fails the test if no
        // RangeDialogFragment with a view returns within the wait.
        rotate(main, RangeDialogFragment::class)
    }
}
