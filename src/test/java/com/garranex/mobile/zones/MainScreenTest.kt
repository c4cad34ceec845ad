package com.garranex.mobile.zones

import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Button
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
    fun startScreenShowsTheHouseTheWeatherAndTheZonesWithTheirTemperature() {
        val main = openMainScreen()

        assertEquals(R.id.mainStartFragment, destination(main))
        assertEquals("Home", main.findViewById<TextView>(R.id.house_name).text.toString())
        // The heaters read 20 °C (openMainScreen waits for it); the weather stand-in gives 6.5 °C
        // for Warsaw's latitude.
        waitUntil(what = "the weather") { main.findViewById<TextView>(R.id.weather_temperature).text.startsWith("6 ") }
    }

    @Test
    fun bottomNavigationReachesSchedulesDevicesSettingsAndBack() {
        val main = openMainScreen()
        val nav = main.findViewById<BottomNavigationView>(R.id.bottom_nav)

        for (item in listOf(R.id.scheduleFragment, R.id.devicesFragment, R.id.settingsFragment, R.id.mainStartFragment)) {
            nav.selectedItemId = item
            waitUntil(what = "destination ${app.resources.getResourceEntryName(item)}") { destination(main) == item }
        }
        waitUntil(what = "the zones again") { shows(main, "Living room") }
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    fun landscapeMenuOfATabletReachesEachScreenAndHighlightsIt() {
        val main = openMainScreen()

        for ((item, target) in listOf(
            R.id.schedules_landscape_nav_item to R.id.scheduleFragment,
            R.id.devices_landscape_nav_item to R.id.devicesFragment,
            R.id.settings_landscape_nav_item to R.id.settingsFragment,
            R.id.zones_landscape_nav_item to R.id.mainStartFragment,
        )) {
            val layout = main.findViewById<LinearLayout>(item)
            layout.performClick()
            waitUntil(what = "destination ${app.resources.getResourceEntryName(target)}") { destination(main) == target }
            assertEquals(TermaColors.primary, (layout.getChildAt(1) as TextView).currentTextColor)
        }
    }

    @Test
    fun changingTheHouseShowsTheOtherHouseOnTheStartScreen() {
        val main = openMainScreen {
            val cottage = modify(email, "CreateHouse", buildJsonObject { put("name", "Cottage"); put("timeZone", "UTC") })!!
            modify(email, "AttachHouseZone", buildJsonObject {
                put("houseIdentifier", cottage.identifier); put("houseZoneName", "Sauna"); put("houseZoneIcon", "bathtub")
            })
        }
        main.findViewById<RelativeLayout>(R.id.select_house_fragment_container).performClick()
        var picker: SelectHouseDialogFragment? = null
        waitUntil(what = "the house picker") {
            picker = shownFragment(main).childFragmentManager.fragments.flatMap { listOf(it) + it.childFragmentManager.fragments }
                .filterIsInstance<SelectHouseDialogFragment>().firstOrNull()
            picker?.view?.findViewById<ListView>(R.id.select_house_list)?.adapter?.count == 2
        }
        val list = picker!!.requireView().findViewById<ListView>(R.id.select_house_list)
        val row = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
            .first { texts(it).contains("Cottage") }
        list.performItemClick(row, 0, 0)
        picker!!.requireView().findViewById<Button>(R.id.house_list_set_button).performClick()

        waitUntil(what = "the other house") { main.findViewById<TextView>(R.id.house_name).text == "Cottage" && shows(main, "Sauna") }
        assertEquals(R.id.mainStartFragment, destination(main))
    }

    @Test
    fun theMainScreenChecksForPlayServicesWhenItStarts() {
        ShadowLog.clear()
        val main = openMainScreen()
        assertTrue(main.isFinishing.not())
        // Robolectric has neither the Play Store nor Play services: the library's check, which
        // MainActivity runs in onStart and onResume, reports them missing.
        assertTrue(ShadowLog.getLogsForTag("GooglePlayServicesUtil").any { it.msg.contains("missing") })
    }
}
