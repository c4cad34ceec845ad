package com.garranex.mobile.support

import android.widget.Button
import android.widget.EditText
import com.garranex.mobile.LoginActivity
import com.garranex.mobile.MainActivity
import com.garranex.mobile.R
import com.garranex.mobile.SplashActivity
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import standin.House
import standin.modify

/**
 * Test support of the schedules area: a house on the cloud stand-in (a zone with a heater) and the way from the launcher through the login screen to MainActivity.
 */
object Schedules {
    const val ZONE = "Living room"

    /**
     * The zone's heater, on the home network. (AppTest.HEATERS' "#1#HT" form is one the cloud
     * stand-in reads no device type from, so the heater here has the plain "#1" form.)
     */
    const val HEATER = "GNXSCHEDHEATER#1"

    /** Creates a house for [email] on the cloud stand-in, with zone [ZONE] holding [HEATER]. */
    fun AppTest.house(email: String, name: String = "Home"): House = synchronized(AppTest.standIns.devices.lock) {
        val cloud = AppTest.standIns.cloud
        AppTest.standIns.devices.add(HEATER)
        val house = cloud.modify(email, "CreateHouse", buildJsonObject { put("name", name); put("timeZone", "UTC") })!!
        cloud.modify(email, "AttachHouseZone", buildJsonObject {
            put("houseIdentifier", house.identifier); put("houseZoneName", ZONE); put("houseZoneIcon", "living_room")
        })
        cloud.modify(email, "AttachHouseZoneDevice", buildJsonObject {
            put("houseIdentifier", house.identifier); put("houseZoneName", ZONE)
            put("serialNumber", HEATER); put("deviceName", "Heater")
        })
        house
    }

    /** From the launcher: the login screen, the e-mail and password typed and sent, up to MainActivity. */
    fun AppTest.logIn(email: String, password: String): MainActivity {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val login = follow<LoginActivity>(nextStarted())
        login.findViewById<EditText>(R.id.address_text).setText(email)
        login.findViewById<EditText>(R.id.password_text).setText(password)
        login.findViewById<Button>(R.id.login_button).performClick()
        val loader = nextStarted()
        follow<android.app.Activity>(loader)
        val main = nextStarted()
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        return follow(main)
    }
}
