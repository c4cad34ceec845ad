/*
 * Runs the add-device flow across its activities, none of which start on their own under
 * Robolectric. The started helper takes each intent off the launch queue, follow builds the
 * activity, and receiveResult passes each result back to the screen that asked for it. Wi-Fi is
 * simulated by the shadow ConnectivityManager: joinRequestedNetwork answers each network request
 * the app makes and waits for the app to release it. Heaters added to standIns.devices with
 * onHomeNetwork false play devices waiting to be set up, and heater(serial) reads their state
 * back.
 */
package com.garranex.mobile.register

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.ScanResult
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.NumberPicker
import android.widget.TextView
import com.garranex.mobile.AssignDeviceActivity
import com.garranex.mobile.AssignDeviceProgressActivity
import com.garranex.mobile.MainActivity
import com.garranex.mobile.R
import com.garranex.mobile.RegisterDeviceActivity
import com.garranex.mobile.RegisterDeviceTypeCodeActivity
import com.garranex.mobile.RegisterDeviceTypeQrActivity
import com.garranex.mobile.SelectWifiNetworkFragment
import com.garranex.mobile.SelectZoneActivity
import com.garranex.mobile.TypeWifiPasswordFragment
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.services.house.IHouseNetworksService
import com.garranex.mobile.core.utils.PermissionsHelper
import com.garranex.mobile.fragments.devices.DeviceParingInfoDialog
import com.garranex.mobile.fragments.devices.details.SetHeatingPowerFragment
import com.garranex.mobile.fragments.pairDevices.PairDevicesFragment
import com.garranex.mobile.support.AppTest
import com.garranex.mobile.support.DevicesHome
import com.garranex.mobile.support.loginToMain
import com.garranex.mobile.support.openDevices
import com.garranex.mobile.support.heater
import com.garranex.mobile.support.openDevice
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.kodein.di.generic.instance
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.atomic.AtomicInteger

/**
 * Issue 8, adding a device: its code scanned or typed (job 1), the device put on the home Wi-Fi in
 * three steps (job 2), named and placed in a zone (job 3), and an existing device's Wi-Fi set again
 * (job 4). The heater stand-in plays the new device: it waits at its access point for the set-up
 * sequence, then answers discovery on the home network.
 */
class RegisterDeviceTest : AppTest() {

    companion object {
        /**
         * One counter shared by every test in the JVM keeps serials distinct. With the counter at
         * 6, newCode(3, "TH") gives "GNXR000007#3#TH".
         */
        private val counter = AtomicInteger()

        /** A new serial number in the format the code screen accepts, e.g. GNXR000001#1#HT. */
        fun newCode(type: Int = 1, suffix: String = "HT"): String = "GNXR%06d#%d#%s".format(counter.incrementAndGet(), type, suffix)
    }

    /**
     * The house networks service is taken from the app's container on first use and read only once
     * step 1 has saved the home network.
     */
    private val houseNetworks: IHouseNetworksService by ServiceProvider.fetch.instance()

    /**
     * Logged in from the start with a house of one zone, on the devices screen: taps Add and
     * returns the registration screen. [serial] is a device waiting at its access point.
     */
    private fun registerScreen(serial: String?, devices: List<String> = emptyList()): Pair<DevicesHome, RegisterDeviceActivity> {
        // A non-null serial is added as neither on the home network nor online. A null serial
        // means no device is waiting, which the refusal tests use.
        if (serial != null) synchronized(standIns.devices.lock) { standIns.devices.add(serial).apply { onHomeNetwork = false; online = false } }
        val home = devicesHome(devices)
        home.main.findViewById<View>(R.id.devices_add_new_fab).performClick()
        return home to follow(started(RegisterDeviceActivity::class.java))
    }

    /**
     * An account with a house whose one zone, "Living room", holds [devices], logged in from the
     * start on the devices screen; location is allowed and on, and "home" is among the networks
     * around.
     */
    private fun devicesHome(devices: List<String> = emptyList()): DevicesHome {
        // Without location permission and location turned on, step 1 would have no network list.
        // The scan offers "neighbour" before "home".
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        shadowOf(wifi).setScanResults(listOf(network("neighbour"), network("home")))
        val (email, password) = account()
        val houseId = house(email, heaters = devices)
        val main = loginToMain(email, password)
        openDevices(main)
        return DevicesHome(email, houseId, main)
    }

    /**
     * Each network is marked WPA2-secured. pickHomeNetwork expects the password dialog to open
     * after a network is picked.
     */
    private fun network(ssid: String) = ScanResult().apply { SSID = ssid; capabilities = "[WPA2-PSK-CCMP][ESS]"; level = -50 }

    /** The next activity the app started of [type], skipping others. */
    private fun started(type: Class<out Activity>): Intent {
        var intent: Intent? = null
        waitUntil(what = "${type.simpleName} to start") {
            // nextStartedActivity removes the intent it returns, so every intent checked while
            // polling is used up. An activity of another type started before this call can no
            // longer be fetched afterwards.
            intent = shadowOf(app).nextStartedActivity
            intent?.component?.className == type.name
        }
        return intent!!
    }

    /** Opens the code screen from [register], types the code and confirms; its result goes back. */
    private fun typeCode(register: RegisterDeviceActivity, serial: String, authCode: String = "1234"): RegisterDeviceTypeCodeActivity {
        register.findViewById<Button>(R.id.type_code_manually_button).performClick()
        val intent = started(RegisterDeviceTypeCodeActivity::class.java)
        val code = follow<RegisterDeviceTypeCodeActivity>(intent)
        code.findViewById<EditText>(R.id.type_code_serial_number_text).setText(serial)
        code.findViewById<EditText>(R.id.type_code_auth_code_text).setText(authCode)
        code.findViewById<Button>(R.id.type_code_confirm_button).performClick()
        // Only a valid code finishes the code screen, and only then is the result passed back to
        // register. For an invalid code the screen stays open, and callers check isFinishing on
        // the returned screen.
        if (code.isFinishing) shadowOf(register).receiveResult(intent, shadowOf(code).resultCode, shadowOf(code).resultIntent)
        return code
    }

    /** Opens the QR screen from [register] and lets its decoder read [text]; its result goes back. */
    private fun scanCode(register: RegisterDeviceActivity, text: String, beforeScan: (RegisterDeviceTypeQrActivity) -> Unit = {}) {
        register.findViewById<Button>(R.id.scan_device_qr_code_button).performClick()
        val intent = started(RegisterDeviceTypeQrActivity::class.java)
        val qr = follow<RegisterDeviceTypeQrActivity>(intent)
        beforeScan(qr)
        // The scan listener is the activity's private field callback. Calling barcodeResult on it
        // feeds the text as if the camera had decoded it.
        val callback = RegisterDeviceTypeQrActivity::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(qr) as BarcodeCallback
        callback.barcodeResult(BarcodeResult(Result(text, null, null, BarcodeFormat.QR_CODE), null))
        assertTrue(qr.isFinishing)
        shadowOf(register).receiveResult(intent, shadowOf(qr).resultCode, shadowOf(qr).resultIntent)
    }

    /** Step 1's network list (location turned on at its request), "home" picked and its password typed. */
    private fun pickHomeNetwork(progress: AssignDeviceProgressActivity) {
        waitUntil(what = "the network list") { progress.supportFragmentManager.fragments.any { it is SelectWifiNetworkFragment && it.view != null } }
        val list = progress.supportFragmentManager.fragments.first { it is SelectWifiNetworkFragment }
        // The fragment is told directly that the settings request returned RESULT_OK, with no
        // data.
        list.onActivityResult(4444, Activity.RESULT_OK, null)
        val networks = list.requireView().findViewById<ListView>(R.id.wifi_networks_list_view)
        waitUntil(what = "the networks around") { (networks.adapter?.count ?: 0) == 2 }
        // "home" is listed first even though the scan listed "neighbour" first, and each row holds
        // exactly one text.
        assertEquals(listOf("home", "neighbour"), (0 until 2).map { texts(networks.adapter.getView(it, null, networks)).single() })
        networks.performItemClick(networks.adapter.getView(0, null, networks), 0, 0)
        waitUntil(what = "the password dialog") { progress.supportFragmentManager.fragments.any { it is TypeWifiPasswordFragment && it.view != null } }
        val password = progress.supportFragmentManager.fragments.first { it is TypeWifiPasswordFragment }.requireView()
        assertEquals("home", password.findViewById<TextView>(R.id.type_wifi_password_network_name).text.toString())
        password.findViewById<EditText>(R.id.type_wifi_password_text).setText("home-secret")
        password.findViewById<Button>(R.id.type_wifi_password_next).performClick()
        // Step 1's fields are filled from the password dialog, so the test waits for the password
        // to arrive there.
        waitUntil(what = "step 1 filled") { progress.findViewById<EditText>(R.id.register_progress_step_1_password).text.toString() == "home-secret" }
        assertEquals("home", progress.findViewById<EditText>(R.id.register_progress_step_1_ssid).text.toString())
    }


    /** The phone joins the Wi-Fi network the app asked for, as the system would. */
    private fun joinRequestedNetwork(id: Int, releasedWithinMillis: Long = 20_000) {
        // A network request shows up as a registered callback. Waiting for one makes sure the app
        // asked before a network is offered.
        waitUntil(what = "a Wi-Fi network request") { shadowOf(connectivity).networkCallbacks.isNotEmpty() }
        val network = ShadowNetwork.newInstance(id)
        shadowOf(connectivity).addNetwork(network, ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // The callbacks are copied with toList() before calling them, since the app may unregister
        // one from inside onAvailable.
        shadowOf(connectivity).networkCallbacks.toList().forEach { it.onAvailable(network) }
        // Once no callbacks are left, the app has released the network. The longer limit is for
        // cases where the app first has to give up on the device.
        waitUntil(releasedWithinMillis, "the network request released") { shadowOf(connectivity).networkCallbacks.isEmpty() }
    }

    private fun shown(activity: Activity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /** The progress screen the registration screen opened, for its result. */
    private fun progressScreen(register: RegisterDeviceActivity): Pair<Intent, AssignDeviceProgressActivity> {
        // The intent is returned along with the screen so its result can be passed back to
        // register later.
        val intent = started(AssignDeviceProgressActivity::class.java)
        return intent to follow(intent)
    }

    /** Step 1 done on the home network, then step 2 asks for the device's access point. */
    private fun toStep2(progress: AssignDeviceProgressActivity) {
        pickHomeNetwork(progress)
        progress.findViewById<Button>(R.id.register_progress_next).performClick()
        // Network 101 answers step 1's request for the home network. Each step joins a network
        // with its own id.
        joinRequestedNetwork(101)
        waitUntil(what = "step 2") { shown(progress, R.id.register_progress_step_2) }
        progress.findViewById<Button>(R.id.register_progress_next).performClick()
    }

    /** The three steps: home network, the device's access point, the device found at home. */
    private fun setUpWifi(register: RegisterDeviceActivity) {
        val (intent, progress) = progressScreen(register)
        toStep2(progress)
        // Network 102 is the device's access point. The device takes the home network's
        // credentials there, and step 3 then follows.
        joinRequestedNetwork(102)
        waitUntil(what = "step 3") { shown(progress, R.id.register_progress_step_3) }
        progress.findViewById<Button>(R.id.register_progress_next).performClick()
        // Network 103 is the home network again, where the device has to be found before the
        // progress screen finishes.
        joinRequestedNetwork(103)
        waitUntil(60_000, what = "the set-up to end") { progress.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(progress).resultCode)
        // The result goes back to register, which then opens the assign screen that the callers
        // look for.
        shadowOf(register).receiveResult(intent, shadowOf(progress).resultCode, shadowOf(progress).resultIntent)
    }

    /** The zone picked on the zone screen the assign screen opens. */
    private fun pickZone(assign: AssignDeviceActivity) {
        assign.findViewById<TextView>(R.id.assign_device_select_zone).performClick()
        val intent = started(SelectZoneActivity::class.java)
        val zones = follow<SelectZoneActivity>(intent)
        val grid = zones.findViewById<GridView>(R.id.select_zone_gridview)
        waitUntil(what = "the zones") { (grid.adapter?.count ?: 0) > 0 }
        // The house has one zone, so the first grid item is "Living room".
        grid.performItemClick(grid.adapter.getView(0, null, grid), 0, 0)
        zones.findViewById<Button>(R.id.select_zone_select_button).performClick()
        // The zone screen's result has to be passed back before the assign screen can show the
        // picked zone.
        shadowOf(assign).receiveResult(intent, shadowOf(zones).resultCode, shadowOf(zones).resultIntent)
        waitUntil(what = "the zone shown") { assign.findViewById<TextView>(R.id.assign_device_select_zone).text.toString() == "Living room" }
    }

    @Test
    fun scanningTheQrCodeOpensTheWifiSetUpWithTheDeviceCredentials() {
        val serial = newCode()
        val (_, register) = registerScreen(serial)

        // Back from another app, the camera scans again.
        scanCode(register, "$serial-4321") { qr ->
            leaveApp()
            returnToApp()
            // After returning to the app, the scanner must have opened its camera again.
            assertNotNull(qr.findViewById<DecoratedBarcodeView>(R.id.barcode_scanner).barcodeView.cameraInstance)
        }

        val progress = started(AssignDeviceProgressActivity::class.java)
        assertEquals(serial, progress.getStringExtra("DEVICE_SERIAL_NO_EXTRAS"))
        assertEquals(serial, progress.getStringExtra("DEVICE_REGISTER_NETWORK"))
        assertEquals("4321", progress.getStringExtra("DEVICE_REGISTER_PASSWORD"))
    }

    @Test
    fun typingTheCodeOpensTheWifiSetUpWithTheDeviceCredentials() {
        val serial = newCode()
        val (home, register) = registerScreen(serial)

        // Passing "0042" as text keeps its leading zeros in the extras.
        typeCode(register, serial, "0042")

        val progress = started(AssignDeviceProgressActivity::class.java)
        assertEquals(home.houseId, progress.getStringExtra("HOUSE_ID_EXTRAS"))
        assertEquals(serial, progress.getStringExtra("DEVICE_REGISTER_NETWORK"))
        assertEquals("0042", progress.getStringExtra("DEVICE_REGISTER_PASSWORD"))
        // The reconfigure flag is sent as the string "false", not as a boolean extra.
        assertEquals("false", progress.getStringExtra("DEVICE_RECONFIGURE_NETWORK_EXTRAS"))

        // The network list comes back when the screen turns.
        val screen = follow<AssignDeviceProgressActivity>(progress)
        waitUntil(what = "the network list") { screen.supportFragmentManager.fragments.any { it is SelectWifiNetworkFragment && it.view != null } }
        rotate(screen, SelectWifiNetworkFragment::class)
    }

    @Test
    fun codesOfTheWrongFormatAreRefused() {
        val (_, register) = registerScreen(null)

        // A serial that does not match the pattern leaves the code screen open with the pattern
        // toast.
        assertFalse(typeCode(register, "gnx-1#1#HT").isFinishing)
        waitForToast(app.getString(R.string.validation_invalid_serial_number_pattern))
        // A well-formed serial with a three-character auth code is still refused, this time with
        // the auth-code toast.
        assertFalse(typeCode(register, newCode(), "123").isFinishing)
        waitForToast(app.getString(R.string.validation_invalid_auth_code))
    }

    @Test
    fun theLocationSettingTurnedOnShowsHowToPairAndRefusedWarns() {
        val (_, register) = registerScreen(null)

        // Both answers to the location-settings request are delivered directly. OK shows the
        // pairing info, and cancel shows the warning.
        shadowOf(register).callOnActivityResult(PermissionsHelper.REQUEST_CHECK_SETTINGS, Activity.RESULT_OK, null)
        waitUntil(what = "the pairing info") { register.supportFragmentManager.fragments.any { it is DeviceParingInfoDialog && it.view != null } }
        shadowOf(register).callOnActivityResult(PermissionsHelper.REQUEST_CHECK_SETTINGS, Activity.RESULT_CANCELED, null)
        waitForToast(app.getString(R.string.register_may_not_work))
    }

    @Test
    fun aQrTextWithoutItsSeparatorShowsTheScanError() {
        val (_, register) = registerScreen(null)

        // The text has no "-" separator, so there is no password to split off and the scan error
        // shows.
        scanCode(register, newCode())

        waitForToast(app.getString(R.string.qr_scann_error))
    }

    @Test
    fun aDeviceRegisteredInAnotherHouseIsRefused() {
        val serial = newCode()
        // The serial goes into a house of a different account, so registering it here has to be
        // refused.
        house(account().first, heaters = listOf(serial))
        val (_, register) = registerScreen(null)

        typeCode(register, serial)

        waitForToast(app.getString(R.string.validation_device_already_attached))
        // Nothing is started after the refusal; the progress screen never opens.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun theDeviceJoinsTheHomeWifiInThreeSteps() {
        val serial = newCode()
        val (home, register) = registerScreen(serial)
        typeCode(register, serial)

        setUpWifi(register)

        assertEquals("home", heater(serial) { ssid })
        assertTrue(heater(serial) { onHomeNetwork })
        // The home network's password is stored with the house as typed in step 1.
        assertEquals("home-secret", runBlocking { houseNetworks.get(home.houseId) }!!.network.password)
        val assign = started(AssignDeviceActivity::class.java)
        assertEquals(serial, assign.getStringExtra("DEVICE_SERIAL_NO_EXTRAS"))
    }

    @Test
    fun aConfigurationNoDeviceTakesReleasesTheDevicesNetwork() {
        // No device waits at this access point.
        val (_, register) = registerScreen(null)
        typeCode(register, newCode())
        val (_, progress) = progressScreen(register)
        toStep2(progress)
        joinRequestedNetwork(102, releasedWithinMillis = 60_000)
        waitForToast(app.getString(R.string.device_wifi_settings_failed_update))
        // Even after the failure, the process must be bound to no network.
        assertNull(connectivity.boundNetworkForProcess)
        assertTrue(shown(progress, R.id.register_progress_step_2))
    }

    @Test
    fun aFailedStepStaysOnItAndLeavingReportsTheDeviceNotFound() {
        val serial = newCode()
        val (_, register) = registerScreen(serial)
        typeCode(register, serial)
        val (intent, progress) = progressScreen(register)
        pickHomeNetwork(progress)

        progress.findViewById<Button>(R.id.register_progress_next).performClick()
        waitUntil(what = "a Wi-Fi network request") { shadowOf(connectivity).networkCallbacks.isNotEmpty() }
        // onUnavailable makes the step 1 request fail, so no network is ever offered.
        shadowOf(connectivity).networkCallbacks.toList().forEach { it.onUnavailable() }

        waitForToast(app.getString(R.string.device_wifi_settings_failed_update))
        assertTrue(shown(progress, R.id.register_progress_step_1))
        // Going back from the failed step finishes the progress screen. Its result then makes
        // register report the device as not found.
        progress.onBackPressed()
        waitUntil(what = "the set-up to end") { progress.isFinishing }
        shadowOf(register).receiveResult(intent, shadowOf(progress).resultCode, shadowOf(progress).resultIntent)
        waitForToast(app.getString(R.string.register_device_device_not_found))
        assertFalse(heater(serial) { onHomeNetwork })
    }

    @Test
    fun theNamedDeviceIsPlacedInItsZoneWithItsHeatingPowerAndPairedWithAHead() {
        val serial = newCode()
        val head = newCode(3, "TH")
        // pairing leaves the assign screen with its pairing dialog open for the new device and the
        // head.
        val (home, assign) = pairing(serial, head)
        val pair = assign.supportFragmentManager.fragments.first { it is PairDevicesFragment }.requireView()
        val candidates = pair.findViewById<ListView>(R.id.pair_devices_list_view)
        // The head is the only device that can be paired with, so the list holds exactly one
        // entry.
        waitUntil(what = "the devices to pair with") { (candidates.adapter?.count ?: 0) == 1 }
        candidates.performItemClick(candidates.adapter.getView(0, null, candidates), 0, 0)
        pair.findViewById<Button>(R.id.pair_devices_next_button).performClick()
        assign.findViewById<EditText>(R.id.assign_device_name).setText("Bathroom heater")
        assign.findViewById<TextView>(R.id.heating_power_value).performClick()
        waitUntil(what = "the heating power dialog") { assign.supportFragmentManager.fragments.any { it is SetHeatingPowerFragment && it.view != null } }
        val power = assign.supportFragmentManager.fragments.first { it is SetHeatingPowerFragment }.requireView()
        // The wheel settles on 300 W (its third value), as a swipe would end.
        power.findViewById<NumberPicker>(R.id.input_heating_power).apply { value = 2; shadowOf(this).onValueChangeListener.onValueChange(this, 0, 2) }
        power.findViewById<Button>(R.id.save_button).performClick()
        assertEquals("300 W", assign.findViewById<TextView>(R.id.heating_power_value).text.toString())
        assign.findViewById<Button>(R.id.assign_device_next_button).performClick()

        started(MainActivity::class.java)
        waitForToast(app.getString(R.string.assign_device_success))
        val device = home.cloudDevice(serial)!!
        assertEquals("Bathroom heater", device.name)
        assertEquals(300.0, device.heatingPowerCapabilities)
        // The head was already in the zone, so the new device comes after it.
        assertEquals(listOf(head, serial), home.house.zones.single { it.name == "Living room" }.devices.map { it.deviceIdentifier })
        waitUntil(what = "the power sent to the heater") { heater(serial) { powerCapabilities } == 300 }
        // groupId is filled in after the assign screen has closed, so it is waited for. Both
        // devices must then share it.
        waitUntil(what = "the pair grouped") { home.cloudDevice(serial)!!.groupId != null }
        assertEquals(home.cloudDevice(serial)!!.groupId, home.cloudDevice(head)!!.groupId)
    }

    @Test
    fun thePairingDialogComesBackWhenTheScreenTurns() {
        val (_, assign) = pairing(newCode(), newCode(3, "TH"))
        rotate(assign, PairDevicesFragment::class)
    }

    /** A new device set up on the home Wi-Fi in the zone of [head], its assign screen showing the pairing dialog. */
    private fun pairing(serial: String, head: String): Pair<DevicesHome, AssignDeviceActivity> {
        // The head is added before registerScreen puts it into the house, so it is a device that
        // can be paired with.
        synchronized(standIns.devices.lock) { standIns.devices.add(head) }
        val (home, register) = registerScreen(serial, listOf(head))
        typeCode(register, serial)
        setUpWifi(register)
        val assign = follow<AssignDeviceActivity>(started(AssignDeviceActivity::class.java))
        pickZone(assign)
        // The pair button shows only once a zone is picked.
        waitUntil(what = "the pair button") { shown(assign, R.id.assign_device_pair_button_wrapper) }
        assign.findViewById<Button>(R.id.assign_device_pair_button).performClick()
        waitUntil(what = "the pairing dialog") { assign.supportFragmentManager.fragments.any { it is PairDevicesFragment && it.view != null } }
        return home to assign
    }

    @Test
    fun aBuiltInHeaterIsNotAddedWithoutItsHeatingPower() {
        // This code is a built-in heater, which cannot be added without a heating power set.
        val serial = newCode(2, "HB")
        val (home, register) = registerScreen(serial)
        typeCode(register, serial)
        setUpWifi(register)
        val intent = started(AssignDeviceActivity::class.java)
        val assign = follow<AssignDeviceActivity>(intent)
        pickZone(assign)
        assign.findViewById<EditText>(R.id.assign_device_name).setText("Towel rail")

        // No heating power is chosen before pressing next.
        assign.findViewById<Button>(R.id.assign_device_next_button).performClick()

        waitForToast(app.getString(R.string.validation_error_device_heating_power_empty))
        // The refusal leaves the assign screen open and creates no device in the cloud.
        assertNull(home.cloudDevice(serial))
        assertFalse(assign.isFinishing)
    }

    @Test
    fun reconfiguringAnExistingDeviceSkipsTheRegistrationCheck() {
        val serial = newCode()
        // The device is already in the house but off the home network, as one whose Wi-Fi has to
        // be set again.
        synchronized(standIns.devices.lock) { standIns.devices.add(serial).onHomeNetwork = false }
        val home = devicesHome(listOf(serial))
        openDevice(home.main, "Heater 1").requireView().findViewById<View>(R.id.device_details_wifi_settings_button).performClick()
        val register = follow<RegisterDeviceActivity>(started(RegisterDeviceActivity::class.java))
        // The registration screen opened from the details screen carries the Wi-Fi settings title.
        assertEquals(app.getString(R.string.device_details_wifi_settings), register.findViewById<TextView>(R.id.viewTitle).text.toString())

        scanCode(register, "$serial-1234")
        setUpWifi(register)

        // After reconfiguring, the registration screen finishes by itself instead of moving on to
        // the assign screen.
        assertTrue(register.isFinishing)
        assertTrue(heater(serial) { onHomeNetwork })
        // The serial is already in this house, yet the already-attached check never ran.
        assertFalse(ShadowToast.showedToast(app.getString(R.string.validation_device_already_attached)))
    }
}
