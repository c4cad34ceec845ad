/*
 * Checks the My house settings screen for a house that is given a street address, city and country
 * before the main screen opens. It verifies that the screen shows the house's name, address, owner
 * and single zone, and that a zone row leads to that zone's details. It also checks that the
 * location button starts the location screen in edit mode, filled from the stored address.
 * Finally, the address can be deleted on its own, and deleting the account's only house leads to
 * creating a new one. openMyHouse returns only once the single zone row is shown, so every step
 * starts from a loaded list.
 */
package com.garranex.mobile.settings

import android.view.View
import android.widget.ListView
import com.garranex.mobile.CreateHouseActivity
import com.garranex.mobile.CreateHouseLocalizationActivity
import com.garranex.mobile.MainActivity
import com.garranex.mobile.R
import com.garranex.mobile.fragments.settings.MyHouseFragment
import com.garranex.mobile.fragments.zones.ZonesViewModel
import com.garranex.mobile.fragments.zones.details.ZoneDetailsFragment
import com.garranex.mobile.support.shownFragment
import androidx.lifecycle.ViewModelProviders
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.modify

class MyHouseTest : SettingsTestBase() {

    private fun openMyHouse(main: MainActivity): MyHouseFragment {
        openSettings(main)
        val screen = tapTo<MyHouseFragment>(main, R.id.settings_my_house_button)
        waitUntil(what = "the house's zones") { main.findViewById<ListView>(R.id.settings_my_house_zones_list).childCount == 1 }
        return screen
    }

    @Test
    fun theHouseItsZonesAddressAndDeletion() {
        // The address is written into the stored house through an UpdateHouseInfo change for this
        // account before the main screen opens.
        val main = openMainScreen {
            modify(email, "UpdateHouseInfo", buildJsonObject {
                put("houseIdentifier", houseId); put("latitude", 52.23); put("longitude", 21.01)
                put("streetAddress", "Marszalkowska 1"); put("city", "Warsaw"); put("country", "Poland")
            })
        }
        val screen = openMyHouse(main)
        val shown = texts(screen.requireView())
        // Home and Living room are expected as the house's name and its zone's name, next to the
        // owner's e-mail and the address.
        assertTrue(shown.containsAll(listOf("Home", "Marszalkowska 1", "Warsaw", "Poland", email, "Living room")))

        // A zone's row opens that zone.
        main.findViewById<ListView>(R.id.settings_my_house_zones_list).getChildAt(0).performClick()
        waitUntil(what = "the zone's details") { main.shownFragment() is ZoneDetailsFragment }
        // The tapped row's zone must be the one selected in the ZonesViewModel kept for the main
        // activity.
        assertEquals("Living room", ViewModelProviders.of(main).get(ZonesViewModel::class.java).selectedZone.value!!.name)

        // The address is edited on the location screen, which starts from the house's address.
        openMyHouse(main)
        main.findViewById<View>(R.id.house_location).performClick()
        val edit = nextStarted()
        assertEquals(CreateHouseLocalizationActivity::class.java.name, edit.component!!.className)
        // The flag defaults to false in this read, so true shows that the screen set it.
        assertEquals(true, edit.getBooleanExtra("HOUSE_LOCALIZATION_EDITION", false))
        assertEquals("Home", edit.getStringExtra("HOUSE_NAME_EXTRAS"))
        assertEquals("Marszalkowska 1", edit.getStringExtra("HOUSE_LOCALIZATION_EDITION_STREET"))
        assertEquals("Warsaw", edit.getStringExtra("HOUSE_LOCALIZATION_EDITION_CITY"))
        assertEquals("Poland", edit.getStringExtra("HOUSE_LOCALIZATION_EDITION_COUNTRY"))

        main.findViewById<View>(R.id.my_house_delete_localization).performClick()
        confirmPrompt(main)
        // The safe call passes whether the location itself or only its city ends up null.
        waitUntil(what = "the house without its address") { storedHouse().location?.city == null }
        waitUntil(what = "the screen without the address") { main.findViewById<View>(R.id.house_location_missing).visibility == View.VISIBLE }
        // With no address left, its delete button is hidden as well.
        assertEquals(View.GONE, main.findViewById<View>(R.id.my_house_delete_localization).visibility)

        // Deleting the account's only house leads to making a new one.
        main.findViewById<View>(R.id.my_house_delete).performClick()
        confirmPrompt(main)
        waitUntil(what = "the house deleted") { cloud { houseId !in houses } }
        // The next activity started must be house creation, since the account has no house left.
        assertEquals(CreateHouseActivity::class.java.name, nextStarted().component!!.className)
    }
}
