package com.garranex.mobile.register

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.GridView
import android.widget.NumberPicker
import android.widget.TextView
import com.garranex.mobile.SelectZoneActivity
import com.garranex.mobile.fragments.devices.details.SetHeatingPowerFragment
import com.garranex.mobile.AssignDeviceActivity
import com.garranex.mobile.AssignDeviceProgressActivity
import com.garranex.mobile.LoginActivity
import com.garranex.mobile.MainActivity
import com.garranex.mobile.R
import com.garranex.mobile.RegisterDeviceActivity
import com.garranex.mobile.RegisterDeviceTypeCodeActivity
import com.garranex.mobile.SelectWifiNetworkFragment
import com.garranex.mobile.SplashActivity
import com.garranex.mobile.TypeWifiPasswordFragment
import com.garranex.mobile.support.AppTest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import standin.modify

class RegisterDeviceTest : AppTest() {

    private fun loggedInWithHouse(): String {
        timber.log.Timber.plant(object : timber.log.Timber.Tree() { override fun log(priority: Int, tag: String?, message: String, t: Throwable?) { if (!message.contains("NetworkScanner") && !message.contains("LocalNetworksBroadcastReceiver")) println("LOG $message ${t ?: ""}") } })
        val (email, password) = account()
        val house = standIns.cloud.modify(email, "CreateHouse", buildJsonObject { put("name", "Home"); put("timeZone", "Europe/Warsaw") })!!
        standIns.cloud.modify(email, "AttachHouseZone", buildJsonObject { put("houseIdentifier", house.identifier); put("houseZoneName", "Living room"); put("houseZoneIcon", "couch") })
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val login = follow<LoginActivity>(nextStarted())
        login.findViewById<EditText>(R.id.address_text).setText(email)
        login.findViewById<EditText>(R.id.password_text).setText(password)
        login.findViewById<Button>(R.id.login_button).performClick()
        while (true) {
            val next = runCatching { nextStarted(8_000) }.getOrNull() ?: break
            if (next.component?.className == MainActivity::class.java.name) break
            follow<Activity>(next)
        }
        return house.identifier
    }

    private fun nextFor(activity: Activity, target: Class<*>): Intent {
        var intent: Intent? = null
        waitUntil(what = target.simpleName) { intent = shadowOf(activity).nextStartedActivityForResult?.intent; intent?.component?.className == target.name }
        return intent!!
    }

    private val connectivity get() = shadowOf(app.getSystemService(ConnectivityManager::class.java))

    private fun joinRequestedNetwork(id: Int) {
        waitUntil(what = "a network request") { connectivity.networkCallbacks.isNotEmpty() }
        val network = ShadowNetwork.newInstance(id)
        connectivity.addNetwork(network, ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        connectivity.networkCallbacks.toList().forEach { it.onAvailable(network) }
        waitUntil(what = "the request released") { connectivity.networkCallbacks.isEmpty() }
    }

    private fun visible(activity: Activity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun typedCode() {
        val houseId = loggedInWithHouse()
        val serial = "GNXNEW0001#1#HT"
        standIns.devices.add(serial).apply { onHomeNetwork = false; online = false }
        shadowOf(app.getSystemService(WifiManager::class.java)).setScanResults(listOf(scan("home"), scan("neighbour")))

        val register = follow<RegisterDeviceActivity>(Intent(app, RegisterDeviceActivity::class.java).putExtra("HOUSE_ID_EXTRAS", houseId))
        register.findViewById<Button>(R.id.type_code_manually_button).performClick()
        val forCode = nextFor(register, RegisterDeviceTypeCodeActivity::class.java)
        val code = follow<RegisterDeviceTypeCodeActivity>(forCode)
        code.findViewById<EditText>(R.id.type_code_serial_number_text).setText(serial)
        code.findViewById<EditText>(R.id.type_code_auth_code_text).setText("1234")
        code.findViewById<Button>(R.id.type_code_confirm_button).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(code).resultCode)
        shadowOf(register).receiveResult(forCode, shadowOf(code).resultCode, shadowOf(code).resultIntent)

        val forProgress = nextFor(register, AssignDeviceProgressActivity::class.java)
        val progress = follow<AssignDeviceProgressActivity>(forProgress)
        waitUntil(what = "network list") { progress.supportFragmentManager.fragments.any { it is SelectWifiNetworkFragment } }
        val select = progress.supportFragmentManager.fragments.first { it is SelectWifiNetworkFragment }
        select.onActivityResult(4444, Activity.RESULT_OK, null)
        val list = select.requireView().findViewById<ListView>(R.id.wifi_networks_list_view)
        waitUntil(what = "networks") { list.adapter != null }
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        waitUntil(what = "password dialog") { progress.supportFragmentManager.fragments.any { it is TypeWifiPasswordFragment && it.view != null } }
        val pw = progress.supportFragmentManager.fragments.first { it is TypeWifiPasswordFragment }
        pw.requireView().findViewById<EditText>(R.id.type_wifi_password_text).setText("homepass")
        pw.requireView().findViewById<Button>(R.id.type_wifi_password_next).performClick()
        waitUntil(what = "fields") { progress.findViewById<EditText>(R.id.register_progress_step_1_password).text.toString() == "homepass" }

        progress.findViewById<Button>(R.id.register_progress_next).performClick()
        joinRequestedNetwork(7)
        waitUntil(what = "step 2") { visible(progress, R.id.register_progress_step_2) }
        progress.findViewById<Button>(R.id.register_progress_next).performClick()
        joinRequestedNetwork(8)
        waitUntil(what = "step 3") { visible(progress, R.id.register_progress_step_3) }
        progress.findViewById<Button>(R.id.register_progress_next).performClick()
        joinRequestedNetwork(9)
        waitUntil(60_000, what = "finished") { progress.isFinishing }
        println("result ${shadowOf(progress).resultCode} ${shadowOf(progress).resultIntent?.extras?.keySet()?.toList()}")
        shadowOf(register).receiveResult(forProgress, shadowOf(progress).resultCode, shadowOf(progress).resultIntent)
        val assign = follow<AssignDeviceActivity>(nextStarted())
        assign.findViewById<TextView>(R.id.assign_device_select_zone).performClick()
        val forZone = nextFor(assign, SelectZoneActivity::class.java)
        val zones = follow<SelectZoneActivity>(forZone)
        val grid = zones.findViewById<GridView>(R.id.select_zone_gridview)
        waitUntil(what = "zones") { grid.adapter != null && grid.adapter.count > 0 }
        grid.performItemClick(grid.adapter.getView(0, null, grid), 0, 0)
        zones.findViewById<Button>(R.id.select_zone_select_button).performClick()
        shadowOf(assign).receiveResult(forZone, shadowOf(zones).resultCode, shadowOf(zones).resultIntent)
        waitUntil(what = "zone shown") { assign.findViewById<TextView>(R.id.assign_device_select_zone).text.toString() == "Living room" }
        assign.findViewById<EditText>(R.id.assign_device_name).setText("Bathroom heater")
        assign.findViewById<TextView>(R.id.heating_power_value).performClick()
        waitUntil(what = "power dialog") { assign.supportFragmentManager.fragments.any { it is SetHeatingPowerFragment && it.view != null } }
        val power = assign.supportFragmentManager.fragments.first { it is SetHeatingPowerFragment }
        power.requireView().findViewById<NumberPicker>(R.id.input_heating_power).value = 2
        power.requireView().findViewById<Button>(R.id.save_button).performClick()
        println(texts(assign.window.decorView))
        assign.findViewById<Button>(R.id.assign_device_next_button).performClick()
        val main = nextStarted(60_000)
        println("main: ${main.component}")
        println("cloud: ${standIns.cloud.houses[houseId]!!.zones.map { z -> z.name to z.devices }}")
        println("device: ${standIns.devices[serial]!!.powerCapabilities}")
    }

    private fun scan(ssid: String) = ScanResult().apply { SSID = ssid; capabilities = "[WPA2-PSK-CCMP][ESS]"; level = -50 }
}
