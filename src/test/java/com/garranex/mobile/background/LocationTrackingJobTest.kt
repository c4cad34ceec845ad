/*
 * Follows a position from the location callback of BackgroundLocationUpdateService to the account
 * on standIns.cloud. Before start(), the test empties the queue of started services, so the next
 * started service is the one start() asked for. Robolectric then builds that service, and the test
 * waits until its service property can be read. The callback is fed one position, the test waits
 * for the account's latitude and longitude to match, and stop() is checked the same way against
 * the queue of stopped services.
 */
package com.garranex.mobile.background

import android.location.Location
import com.garranex.mobile.core.services.background.BackgroundLocationUpdateService
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LocationTrackingJobTest : BackgroundTest() {

    @Test
    fun positionUpdatesFromTheTrackerReachTheCloud() {
        login()
        // Drains starts made during login, so the next read returns only the start that start()
        // made.
        while (shadowOf(app).nextStartedService != null) Unit
        BackgroundLocationUpdateService.start()
        val started = shadowOf(app).nextStartedService
        assertEquals(BackgroundLocationUpdateService::class.java.name, started.component!!.className)
        val controller = Robolectric.buildService(BackgroundLocationUpdateService::class.java, started).create()
        val tracker = controller.get()
        // Reading tracker.service throws before the tracker has started, so a successful read is
        // the signal that it has.
        waitUntil(what = "the tracker's start") { runCatching { tracker.service }.isSuccess }

        // The location host hands a position to the callback the tracker registered.
        val callback = tracker.service.javaClass.getDeclaredField("locationCallback").apply { isAccessible = true }
            .get(tracker.service) as LocationCallback
        callback.onLocationResult(LocationResult.create(listOf(Location("fused").apply { latitude = 52.23; longitude = 21.01 })))

        val account = standIns.cloud.accounts[email.lowercase()]!!
        waitUntil(what = "the position on the cloud") { account.latitude == 52.23 && account.longitude == 21.01 }

        // Drains earlier stops for the same reason the starts were drained above.
        while (shadowOf(app).nextStoppedService != null) Unit
        BackgroundLocationUpdateService.stop()
        assertEquals(BackgroundLocationUpdateService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        controller.destroy()
    }
}
