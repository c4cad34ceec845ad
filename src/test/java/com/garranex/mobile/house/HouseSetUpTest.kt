/*
 * Tests house set-up. It covers where the first login lands, notification intents routed to the
 * main screen, creating a house with or without an address, name and address validation, editing
 * an address and a zone's icon, picking a zone, and offline zone changes queued for a later sync.
 * Each test makes an account, logs in and drives the activities that logIn, nextStarted and follow
 * hand back. Cloud state is always read under standIns.devices.lock. Before each test RxJava is
 * pointed at a TestScheduler, so the address fields' debounce moves only when debounce() advances
 * that clock.
 */
package com.garranex.mobile.house

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import com.garranex.mobile.CreateHouseActivity
import com.garranex.mobile.CreateHouseLocalizationActivity
import com.garranex.mobile.CreateZoneActivity
import com.garranex.mobile.InitViewLoaderActivity
import com.garranex.mobile.MainActivity
import com.garranex.mobile.R
import com.garranex.mobile.RegisterDeviceActivity
import com.garranex.mobile.SelectZoneActivity
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.AttachHouseZoneRequest
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.services.house.ITopologyStoreService
import com.garranex.mobile.reverseGeocodePosition
import com.garranex.mobile.support.AppTest
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.kodein.di.direct
import org.kodein.di.generic.instance
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import rx.Scheduler
import rx.plugins.RxJavaPlugins
import rx.plugins.RxJavaSchedulersHook
import rx.schedulers.Schedulers
import rx.schedulers.TestScheduler
import standin.House
import standin.findZone
import java.util.concurrent.TimeUnit

/**
 * Issue 5: first-run routing, creating a house and its location, editing the address, creating,
 * changing and picking a zone, and changes made offline.
 */
class HouseSetUpTest : AppTest() {

    companion object {
        /**
         * RxJava's own schedulers read android.os.Build from the system class loader, which fails
         * under Robolectric; the address fields' debounce runs on this virtual clock instead.
         */
        val rxClock = TestScheduler()
    }

    @Before
    fun rxOnVirtualClock() {
        // Plugins are reset first because RxJavaPlugins accepts a schedulers hook only once;
        // registering a second hook without a reset throws.
        RxJavaPlugins.getInstance().reset()
        RxJavaPlugins.getInstance().registerSchedulersHook(object : RxJavaSchedulersHook() {
            override fun getComputationScheduler(): Scheduler = rxClock
            override fun getIOScheduler(): Scheduler = rxClock
            override fun getNewThreadScheduler(): Scheduler = rxClock
        })
        // Schedulers.reset drops the schedulers already built, so computation, io and new-thread
        // work all go to rxClock from now on.
        Schedulers.reset()
    }

    /**
     * Reads the house under the lock and returns its copy(), or null when the cloud has no house
     * with that id.
     */
    private fun cloudHouse(id: String): House? = synchronized(standIns.devices.lock) { standIns.cloud.houses[id]?.copy() }

    private fun cloudHouses(email: String): List<House> = synchronized(standIns.devices.lock) {
        // Keeps houses where any user's userName matches the email, ignoring case; an account with
        // no house gives an empty list.
        standIns.cloud.houses.values.filter { h -> h.users.any { it.userName.equals(email, true) } }.map { it.copy() }
    }

    /** Runs the main looper while the app's background work goes on, for [millis] of real time. */
    private fun settle(millis: Long = 1000) {
        // This uses wall-clock time, not rxClock, because it waits for work that the virtual clock
        // does not drive.
        val end = System.currentTimeMillis() + millis
        waitUntil(what = "time to pass") { System.currentTimeMillis() > end }
    }

    /** Lets the address fields' debounce (1 s) pass. */
    private fun debounce() {
        // Two virtual seconds cover the 1 s debounce with room to spare, and idling the main
        // looper then runs whatever was queued on the main thread.
        rxClock.advanceTimeBy(2, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun typeAddress(screen: CreateHouseLocalizationActivity, country: String, city: String, street: String) {
        debounce() // the fields' first emission only clears their set-by-code flags
        screen.findViewById<Button>(R.id.my_localization_manual_button).performClick()
        screen.findViewById<EditText>(R.id.house_localization_country).setText(country)
        screen.findViewById<EditText>(R.id.house_localization_city).setText(city)
        screen.findViewById<EditText>(R.id.house_localization_street).setText(street)
        // The second advance lets the typed values through the debounce.
        debounce()
    }

    /** From the launcher to the location screen of a new house named [name]. */
    private fun toLocationScreen(name: String): Pair<String, CreateHouseLocalizationActivity> {
        val credentials = account()
        // A new account has no house, so login must land on house creation, and the cast fails if
        // it does not.
        val create = logIn(credentials) as CreateHouseActivity
        create.findViewById<EditText>(R.id.create_house_name).setText(name)
        create.findViewById<Button>(R.id.create_house_next_button).performClick()
        val next = nextStarted()
        // The chosen name reaches the location screen in HOUSE_NAME_EXTRAS.
        assertEquals(name, next.getStringExtra("HOUSE_NAME_EXTRAS"))
        // Returns the account's email, used later to find the created house, together with the
        // location screen that was started.
        return credentials.first to follow(next)
    }

    private fun pickIcon(grid: GridView, position: Int) {
        // Child views exist only after populateItems, so getChildAt(position) has something to
        // click, and the position also serves as the item id.
        shadowOf(grid).populateItems()
        grid.performItemClick(grid.getChildAt(position), position, position.toLong())
    }

    @Test
    fun firstRunWithoutHouseOpensHouseCreation() {
        // A new account with no house lands on house creation.
        assertTrue(logIn() is CreateHouseActivity)
    }

    @Test
    fun firstRunWithHouseOpensMain() {
        val (email, password) = account()
        // A house with no heaters is enough for login to go to the main screen.
        house(email, heaters = emptyList())
        assertTrue(logIn(email to password) is MainActivity)
    }

    @Test
    fun notificationOpensTheZoneOrDeviceItNames() {
        val (email, password) = account()
        val houseId = house(email)
        logIn(email to password)

        // Starts the loader with a notification intent whose value is stored under an extra named
        // after the level, e.g. "Zone" holding "Living room". It checks that MainActivity is
        // started next and receives that value under key.
        fun open(level: String, key: String, value: String): Intent {
            val intent = Intent(app, InitViewLoaderActivity::class.java).setAction("OPEN_NOTIFICATION_ACTIVITY")
                .putExtra("House", houseId).putExtra("NotificationLevel", level).putExtra(level, value)
            Robolectric.buildActivity(InitViewLoaderActivity::class.java, intent).setup()
            val next = nextStarted()
            assertEquals(MainActivity::class.java.name, next.component!!.className)
            assertEquals(value, next.getStringExtra(key))
            return next
        }
        open("Zone", "NOTIFICATION_ZONE_NAME", "Living room")
        open("Device", "NOTIFICATION_DEVICE_SERIAL_NUMBER", HEATERS[0])
    }

    @Test
    fun createsAHouseWithTypedAddressThenGoesOnToDeviceRegistration() {
        val (email, location) = toLocationScreen("Sea house")

        // typeAddress ends with the debounce passed, so the geocoding request can go out.
        typeAddress(location, "Poland", "Gdansk", "Long 1")
        // The cloud's forward geocoding places the location, though no map is ready here.
        waitUntil(what = "the address geocoded") { location.location.first != null }

        location.findViewById<Button>(R.id.house_localization_next_button).performClick()
        val register = nextStarted()
        assertEquals(RegisterDeviceActivity::class.java.name, register.component!!.className)
        assertTrue(register.getBooleanExtra("NAVIGATED_FROM_HOUSE_CREATION", false))

        // single() also checks that exactly one house was created for the account.
        val house = cloudHouses(email).single()
        assertEquals(house.identifier, register.getStringExtra("HOUSE_ID_EXTRAS"))
        assertEquals("Sea house", house.name)
        assertEquals("Gdansk", house.location!!.city)
        assertEquals("Long 1", house.location!!.streetAddress)
        // The stored latitude must equal the one geocoded on screen.
        assertEquals(location.location.first, house.location!!.latitude)
    }

    @Test
    fun mapTapFillsTheAddressAndSkipCreatesAHouseWithoutOne() {
        val (email, location) = toLocationScreen("Hill house")

        // A point the cloud knows an address for, tapped: what the map's click listener does.
        val point = runBlocking { GarraNexClient.locationService.performForwardGeoCoding("Long 1", "Gdansk", "Poland") }
        // location.launch runs reverseGeocodePosition in the activity's coroutine scope, just as
        // the map's click handler would.
        location.launch { location.reverseGeocodePosition(LatLng(point.latitude, point.longitude)) }
        waitUntil(what = "the point reverse geocoded") { location.location.first != null }
        // The screen's location pair is latitude first, and it must equal the tapped point
        // exactly.
        assertEquals(point.latitude to point.longitude, location.location)
        assertEquals("Gdansk", location.findViewById<EditText>(R.id.house_localization_city).text.toString())
        assertEquals("Long 1", location.findViewById<EditText>(R.id.house_localization_street).text.toString())

        location.findViewById<TextView>(R.id.house_localization_skip_text).performClick()
        assertEquals(RegisterDeviceActivity::class.java.name, nextStarted().component!!.className)
        val house = cloudHouses(email).single()
        assertEquals("Hill house", house.name)
        // Skip creates the house with no location, even though an address was filled in from the
        // map.
        assertNull(house.location)
    }

    @Test
    fun houseNameIsCheckedForLengthAndDuplicates() {
        val (email, password) = account()
        house(email, name = "Home", heaters = emptyList())
        logIn(email to password)
        // A second house, as the house picker's "add" opens it.
        val create = Robolectric.buildActivity(CreateHouseActivity::class.java).setup().get()
        // Starts left over from login are cleared, so the null checks below prove that these
        // clicks started nothing.
        shadowOf(app).clearNextStartedActivities()
        val name = create.findViewById<EditText>(R.id.create_house_name)
        val next = create.findViewById<Button>(R.id.create_house_next_button)

        // "Ho" has only two characters, so it is refused for length.
        name.setText("Ho")
        next.performClick()
        waitForToast(app.getString(R.string.validation_name_length))
        assertNull(shadowOf(app).nextStartedActivity)

        // "home" differs from the existing "Home" only in case, so the duplicate check ignores
        // case.
        name.setText("home")
        next.performClick()
        waitForToast(app.getString(R.string.validation_error_house_already_exists))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun everyAddressFieldIsRequired() {
        val (email, location) = toLocationScreen("Field house")

        // Only the street is left empty, so the toast must name the street field alone.
        typeAddress(location, "Poland", "Gdansk", "")
        location.findViewById<Button>(R.id.house_localization_next_button).performClick()
        waitForToast(app.getString(R.string.validation_field_required, app.getString(R.string.create_house_localization_street)))
        // One second of real time gives any late request a chance to land before the negative
        // checks run.
        settle()
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(cloudHouses(email).isEmpty())
    }

    @Test
    fun editsTheHousesAddress() {
        val (email, password) = account()
        val houseId = house(email, heaters = emptyList())
        logIn(email to password)

        // As MyHouseFragment opens it for the current house.
        val intent = Intent(app, CreateHouseLocalizationActivity::class.java)
            .putExtra("HOUSE_NAME_EXTRAS", "Home").putExtra("HOUSE_LOCALIZATION_EDITION", true)
            .putExtra("HOUSE_LOCALIZATION_EDITION_COUNTRY", "Poland")
            .putExtra("HOUSE_LOCALIZATION_EDITION_CITY", "Gdynia")
            .putExtra("HOUSE_LOCALIZATION_EDITION_STREET", "Short 2")
        val edit = follow<CreateHouseLocalizationActivity>(intent)
        // As in typeAddress, the first debounced emission after the fields are filled by code is
        // let through before going on.
        debounce()
        // Edit mode hides the skip link.
        assertEquals(View.GONE, edit.findViewById<TextView>(R.id.house_localization_skip_text).visibility)

        // Next is pressed without retyping, so the prefilled Gdynia and Short 2 must reach the
        // cloud and the screen must then finish.
        edit.findViewById<Button>(R.id.house_localization_next_button).performClick()
        waitUntil(what = "the address sent") { cloudHouse(houseId)?.location?.city == "Gdynia" }
        assertEquals("Short 2", cloudHouse(houseId)!!.location!!.streetAddress)
        waitUntil(what = "the screen to close") { edit.isFinishing }
    }

    @Test
    fun createsAZoneFromTheZonesScreenAndChangesItsIcon() {
        val (email, password) = account()
        val houseId = house(email, heaters = emptyList())
        val main = logIn(email to password)
        // The add button being shown means the zones screen has loaded.
        waitUntil(what = "the zones screen") { main.findViewById<View>(R.id.zone_add_new_fab)?.isShown == true }
        main.findViewById<View>(R.id.zone_add_new_fab).performClick()
        val create = follow<CreateZoneActivity>(nextStarted())
        val name = create.findViewById<EditText>(R.id.add_zone_name_text)
        val next = create.findViewById<Button>(R.id.add_zone_next_button)

        // Kitchen with no icon picked is refused, because an icon is required.
        name.setText("Kitchen")
        next.performClick()
        waitForToast(app.getString(R.string.add_zone_select_icon_toast))

        // "Living room" already exists in this house, so once an icon is picked the duplicate
        // check refuses the name and the screen stays open.
        name.setText("Living room")
        pickIcon(create.findViewById(R.id.create_zone_gridview), 0)
        next.performClick()
        waitForToast(app.getString(R.string.validation_error_zone_already_exists))
        assertFalse(create.isFinishing)

        // The icon stays picked and only the name changes, so this time the zone is created and
        // returned as the result.
        name.setText("Kitchen")
        next.performClick()
        waitUntil(what = "the zone created") { create.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(create).resultCode)
        assertEquals("Kitchen", shadowOf(create).resultIntent.getStringExtra("SELECTED_ZONE_NAME_EXTRAS"))
        // The icon stored in the cloud for the new zone is kept to compare against the changed
        // one.
        val icon = cloudHouse(houseId)!!.findZone("Kitchen")!!.icon

        // As ZoneDetailsItemFragment opens it for the zone's icon.
        val edit = follow<CreateZoneActivity>(Intent(app, CreateZoneActivity::class.java)
            .putExtra("SELECTED_ZONE_NAME_EXTRAS", "Kitchen").putExtra("SELECTED_ZONE_ICON_EXTRAS", icon))
        // Grid position 3 gives an icon other than the one picked at position 0.
        pickIcon(edit.findViewById(R.id.create_zone_gridview), 3)
        edit.findViewById<Button>(R.id.add_zone_next_button).performClick()
        waitUntil(what = "the icon changed") { edit.isFinishing }
        val newIcon = shadowOf(edit).resultIntent.getStringExtra("SELECTED_ZONE_ICON_EXTRAS")
        assertFalse(icon == newIcon)
        // The cloud zone must hold the icon the screen returned.
        assertEquals(newIcon, cloudHouse(houseId)!!.findZone("Kitchen")!!.icon)
    }

    @Test
    fun picksAZone() {
        val (email, password) = account()
        val houseId = house(email, heaters = emptyList())
        logIn(email to password)
        val select = follow<SelectZoneActivity>(Intent(app, SelectZoneActivity::class.java).putExtra("HOUSE_ID_EXTRAS", houseId))
        val grid = select.findViewById<GridView>(R.id.select_zone_gridview)
        // The grid gets an adapter once the zones have loaded.
        waitUntil(what = "the zones") { grid.adapter != null }

        // Select with nothing picked is refused with a toast, and the screen stays open.
        select.findViewById<Button>(R.id.select_zone_select_button).performClick()
        waitForToast(app.getString(R.string.select_zone_toast))
        assertFalse(select.isFinishing)

        pickIcon(grid, 0)
        select.findViewById<Button>(R.id.select_zone_select_button).performClick()
        // No wait is needed here, because with a zone picked the screen finishes as soon as select
        // is pressed.
        assertTrue(select.isFinishing)
        // Position 0 is Living room, the only zone in this house.
        assertEquals("Living room", shadowOf(select).resultIntent.getStringExtra("SELECTED_ZONE_NAME_EXTRAS"))
    }

    @Test
    fun changesMadeOfflineAreQueuedAndSentLater() {
        val (email, password) = account()
        val houseId = house(email, heaters = emptyList())
        logIn(email to password)
        // The topology store is taken from the app's container so its queued push requests can be
        // counted.
        val queue: ITopologyStoreService = ServiceProvider.fetch.direct.instance()
        // The port is saved so the cloud can restart where the app expects to find it.
        val port = standIns.cloud.port

        standIns.cloud.stop()
        // The finally block restarts the cloud even if the call throws, so the sync below can
        // reach it.
        val local = try {
            runBlocking { GarraNexClient.houseService.createHouseZone(AttachHouseZoneRequest(houseId, "Attic", "attic")) }
        } finally {
            standIns.cloud.start(port)
        }
        // Even while offline, the call returns the house with the new zone already applied
        // locally.
        assertNotNull(local!!.zones.firstOrNull { it.name == "Attic" })
        // Exactly one request is queued for this house, and the cloud has no Attic yet.
        assertEquals(1, runBlocking { queue.getPushRequests(houseId) }.size)
        assertNull(cloudHouse(houseId)!!.findZone("Attic"))

        // Sync pushes the queue: the zone appears in the cloud and the queue is emptied.
        runBlocking { GarraNexClient.houseService.sync() }
        assertNotNull(cloudHouse(houseId)!!.findZone("Attic"))
        assertTrue(runBlocking { queue.getPushRequests(houseId) }.isEmpty())
    }
}
