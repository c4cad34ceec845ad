/*
 * Robolectric tests drive the app's main screen: each opens it through the shared base class,
 * clicks views, then polls a condition until the expected destination or text appears. The first
 * test adds a second house with a zone, walks the bottom navigation and switches houses from
 * Settings. The second walks a tablet's landscape menu and checks its highlight. The third waits
 * for the weather reading.
 */
package com.garranex.mobile.zones

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.garranex.mobile.R
import com.garranex.mobile.core.utils.TermaColors
import com.garranex.mobile.fragments.houses.SelectHouseDialogFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import standin.modify

class MainScreenTest : ZonesTestBase() {

    @Test
    fun bottomNavigationReachesEachScreenAndAHouseChangeReturnsToTheStart() {
        // Clearing the log first keeps the Play services check below from matching entries left by
        // an earlier test.
        ShadowLog.clear()
        val main = openMainScreen {
            // The !! fails the test at once if creating the house yields null, since its
            // identifier is needed to attach the zone.
            val cottage = modify(email, "CreateHouse", buildJsonObject { put("name", "Cottage"); put("timeZone", "UTC") })!!
            modify(email, "AttachHouseZone", buildJsonObject {
                put("houseIdentifier", cottage.identifier); put("houseZoneName", "Sauna"); put("houseZoneIcon", "bathtub")
            })
        }
        // The screen opens on the start destination of the house named Home, not on the Cottage
        // just created.
        assertEquals(R.id.mainStartFragment, destination(main))
        assertEquals("Home", main.findViewById<TextView>(R.id.house_name).text.toString())
        // Robolectric has neither the Play Store nor Play services: the check MainActivity runs
        // when it starts reports them missing.
        assertTrue(ShadowLog.getLogsForTag("GooglePlayServicesUtil").any { it.msg.contains("missing") })

        val nav = main.findViewById<BottomNavigationView>(R.id.bottom_nav)
        // Each item waits for its own destination before the next is selected.
        for (item in listOf(R.id.scheduleFragment, R.id.devicesFragment, R.id.settingsFragment)) {
            nav.selectedItemId = item
            waitUntil(what = "destination ${app.resources.getResourceEntryName(item)}") { destination(main) == item }
        }

        // Settings > My house > change: the other house, and the start screen again.
        main.findViewById<View>(R.id.settings_my_house_button).performClick()
        waitUntil(what = "my house") { main.findViewById<View>(R.id.my_house_change) != null }
        main.findViewById<View>(R.id.my_house_change).performClick()
        var picker: SelectHouseDialogFragment? = null
        waitUntil(what = "the house picker") {
            picker = fragments(main.supportFragmentManager).filterIsInstance<SelectHouseDialogFragment>().firstOrNull()
            // Waiting for a count of two means both Home and Cottage are loaded before one is
            // picked; the picker is captured in the same poll.
            picker?.view?.findViewById<ListView>(R.id.select_house_list)?.adapter?.count == 2
        }
        val list = picker!!.requireView().findViewById<ListView>(R.id.select_house_list)
        // The row is found by its text, so the test does not rely on the order of the two houses.
        val position = (0 until list.adapter.count).first { texts(list.adapter.getView(it, null, list)).contains("Cottage") }
        list.performItemClick(list.adapter.getView(position, null, list), position, 0)
        picker!!.requireView().findViewById<Button>(R.id.house_list_set_button).performClick()

        waitUntil(what = "the start screen of the other house") {
            // All three conditions must hold together: the start destination, the new house name
            // and the Sauna zone attached during setup.
            destination(main) == R.id.mainStartFragment && main.findViewById<TextView>(R.id.house_name)?.text == "Cottage" && shows(main, "Sauna")
        }
    }

    /**
     * The qualifiers give a landscape screen of 1280 by 800 dp with a smallest width of 800 dp, so
     * the layout with the landscape menu items is used.
     */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    fun landscapeMenuOfATabletReachesEachScreenAndHighlightsIt() {
        val main = openMainScreen()

        // The zones item comes last, so every item, including that one, is clicked from another
        // screen.
        for ((item, target) in listOf(
            R.id.schedules_landscape_nav_item to R.id.scheduleFragment,
            R.id.devices_landscape_nav_item to R.id.devicesFragment,
            R.id.settings_landscape_nav_item to R.id.settingsFragment,
            R.id.zones_landscape_nav_item to R.id.mainStartFragment,
        )) {
            val layout = main.findViewById<LinearLayout>(item)
            layout.performClick()
            waitUntil(what = "destination ${app.resources.getResourceEntryName(target)}") { destination(main) == target }
            // Child 1 of each menu entry is read as its label, which must be drawn in the primary
            // colour once its screen is shown.
            assertEquals(TermaColors.primary, (layout.getChildAt(1) as TextView).currentTextColor)
        }
    }

    @Test
    fun theWeatherAtTheHousesLocation() {
        // The text must start with "6 ", so 6.5 °C has to appear as 6 followed by a space, not
        // rounded up to 7.
        val main = openMainScreen()
        // The weather stand-in gives 6.5 °C for Warsaw's latitude.
        waitUntil(what = "the weather") { main.findViewById<TextView>(R.id.weather_temperature).text.startsWith("6 ") }
    }
}
