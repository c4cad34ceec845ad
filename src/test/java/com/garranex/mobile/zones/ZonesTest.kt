/*
 * Tests of the zones on the main screen, each starting from openMainScreen, which leaves the zones
 * Living room and Kitchen showing. The first test flips between list and tiles with the two header
 * buttons. After each click it waits for the matching view and for the stored gridOption to
 * follow. The second test opens Living room from its tile and waits for the zone details to show
 * its name. Every check polls through waitUntil, since the views and the preference may change
 * only after the click returns.
 */
package com.garranex.mobile.zones

import android.widget.GridView
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import com.garranex.mobile.R
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.storage.IStorageProvider
import com.garranex.mobile.fragments.zones.ZoneModel
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.kodein.di.generic.instance

class ZonesTest : ZonesTestBase() {

    private val storage: IStorageProvider by ServiceProvider.fetch.instance()

    private fun gridOption() = runBlocking { storage.userPreferences().gridOption }

    @Test
    fun zonesShowAsAListOrAsTilesAndTheChoiceIsKept() {
        val main = openMainScreen()
        // The list first (with the living room's 20 °C, which openMainScreen waits for).
        waitUntil(what = "the list") { main.findViewById<ListView>(R.id.zones_list_view)?.adapter?.count == 2 }

        main.findViewById<ImageButton>(R.id.zones_icon_tiles).performClick()
        waitUntil(what = "the tiles") { main.findViewById<GridView>(R.id.zones_tiles_grid) != null }
        // Stored values as these waits read them: tiles are gridOption 0 and the list is 1.
        waitUntil(what = "the tiles preference") { gridOption() == 0 }

        main.findViewById<ImageButton>(R.id.zones_icon_list).performClick()
        waitUntil(what = "the list again") { main.findViewById<ListView>(R.id.zones_list_view) != null }
        waitUntil(what = "the list preference") { gridOption() == 1 }
    }

    @Test
    fun aTileOpensTheZone() {
        val main = openMainScreen()
        main.findViewById<ImageButton>(R.id.zones_icon_tiles).performClick()
        var grid: GridView? = null
        waitUntil(what = "the tiles") {
            grid = main.findViewById(R.id.zones_tiles_grid)
            grid?.adapter?.count == 2
        }
        // Looks the tile up by its ZoneModel's name rather than relying on order; first throws if
        // no tile matches.
        val position = (0 until grid!!.adapter.count).first { (grid!!.adapter.getItem(it) as ZoneModel).name == "Living room" }
        grid!!.performItemClick(grid!!.adapter.getView(position, null, grid), position, 0)

        waitUntil(what = "the zone details") { destination(main) == R.id.zoneDetailsFragment }
        waitUntil(what = "the zone's name") { main.findViewById<TextView>(R.id.zone_details_item_text)?.text == "Living room" }
    }
}
