/*
 * Helpers for the zone tests, built on AppTest. openMainScreen makes an account and its house,
 * then, holding the CloudStandIn's lock, adds the Kitchen zone and a location before running the
 * caller's own changes. It then logs in and waits until both zones and the first 20 °C reading
 * show. It also fills email and houseId, which storedHouse and the tests read afterwards, so it
 * must run first. openZone and zonePage go on from the main screen to one zone's details page and
 * wait until that page is resumed.
 */
package com.garranex.mobile.zones

import android.widget.ImageButton
import android.widget.ListView
import com.garranex.mobile.MainActivity
import com.garranex.mobile.R
import com.garranex.mobile.fragments.zones.details.ZoneDetailsFragment
import com.garranex.mobile.fragments.zones.details.ZoneDetailsItemFragment
import com.garranex.mobile.support.AppTest
import com.garranex.mobile.support.shownFragment
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.robolectric.shadows.ShadowToast
import standin.House
import standin.modify

/**
 * The main screen's and the zones' tests log in from the app's start to the main screen of an
 * account whose house "Home" has the zone "Living room" with both heaters and the empty zone
 * "Kitchen", at a location in Warsaw.
 */
abstract class ZonesTestBase : AppTest() {

    /**
     * Set only by openMainScreen; reading either before it runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var email: String
    lateinit var houseId: String

    /** Logs in to the main screen; [before] runs on the cloud stand-in once the house is made. */
    fun openMainScreen(before: standin.CloudStandIn.() -> Unit = {}): MainActivity {
        val credentials = account()
        email = credentials.first
        houseId = house(email)
        cloud {
            // Kitchen joins Living room, which is why the list and tile waits expect an adapter
            // count of 2.
            modify(email, "AttachHouseZone", buildJsonObject {
                put("houseIdentifier", houseId); put("houseZoneName", "Kitchen"); put("houseZoneIcon", "pot")
            })
            modify(email, "UpdateHouseInfo", buildJsonObject {
                put("houseIdentifier", houseId); put("latitude", 52.23); put("longitude", 21.01); put("city", "Warsaw")
            })
            // Runs last under the same lock, so it sees the Kitchen zone and the location already
            // in place.
            before()
        }
        // The cast throws ClassCastException if the login ends on another activity.
        val main = logIn(credentials) as MainActivity
        waitUntil(what = "the zones") { shows(main, "Kitchen") && shows(main, "Living room") }
        // The heaters' first readings (20 °C), from the sync the main screen starts.
        waitUntil(what = "the zones' temperature") { shows(main, "20") }
        return main
    }

    /** Runs [block] on the cloud stand-in, holding its lock. */
    fun <T> cloud(block: standin.CloudStandIn.() -> T): T = synchronized(standIns.devices.lock) { standIns.cloud.block() }

    fun storedHouse(): House = cloud { houses.getValue(houseId) }

    /**
     * A substring match: looking for "20" also accepts "200" or "20.5".
     */
    fun shows(main: MainActivity, text: String) = texts(main.window.decorView).any { it.contains(text) }

    fun destination(main: MainActivity) = main.navController.currentDestination?.id

    fun toasted(resource: Int, vararg args: Any) = ShadowToast.showedToast(app.getString(resource, *args))

    /**
     * Checks the text formatted without arguments, so it finds only toasts whose string needs
     * none.
     */
    fun waitForToast(resource: Int) = waitUntil(what = "the toast ${app.resources.getResourceEntryName(resource)}") { toasted(resource) }

    /** Switches the zones to the list and opens the zone's details from its row. */
    fun openZone(main: MainActivity, name: String): ZoneDetailsItemFragment {
        main.findViewById<ImageButton>(R.id.zones_icon_list).performClick()
        waitUntil(what = "the zones list") { main.findViewById<ListView>(R.id.zones_list_view)?.adapter?.count == 2 }
        val list = main.findViewById<ListView>(R.id.zones_list_view)
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as com.garranex.mobile.fragments.zones.ZoneModel).name == name }
        // Passes the adapter's item id, whereas the tile click in ZonesTest passes 0.
        list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
        waitUntil(what = "the zone details") { destination(main) == R.id.zoneDetailsFragment }
        return zonePage(main, name)
    }

    /** The details page of the zone, once it shows. */
    fun zonePage(main: MainActivity, name: String): ZoneDetailsItemFragment {
        var page: ZoneDetailsItemFragment? = null
        waitUntil(what = "the page of $name") {
            val details = main.shownFragment() as? ZoneDetailsFragment
            // Pages sit in the details fragment's child fragment manager; requiring isResumed and
            // a view skips other zones' pages and a page not yet laid out.
            page = details?.childFragmentManager?.fragments?.filterIsInstance<ZoneDetailsItemFragment>()
                ?.firstOrNull { it.item.name == name && it.isResumed && it.view != null }
            page != null
        }
        return page!!
    }
}
