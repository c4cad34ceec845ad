/*
 * Checks when the house-sync and telemetry workers run and what they change. It counts finished
 * runs by worker name and compares the house the app holds with the one in the cloud. cloudZone
 * changes the cloud's house under the lock without the app knowing. appZones and currentHouse read
 * back the app's copy, so a zone showing up there proves a sync ran. App.isRefreshed marks that
 * the sync has happened in the current start.
 */
package com.garranex.mobile.background

import android.content.Intent
import com.garranex.mobile.App
import android.view.View
import android.widget.ListView
import com.garranex.mobile.MainActivity
import com.garranex.mobile.R
import com.garranex.mobile.fragments.houses.SelectHouseDialogFragment
import com.garranex.mobile.core.api.GarraNexClient
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.modify

class HouseSyncJobTest : BackgroundTest() {

    private fun cloudZone(name: String) = synchronized(standIns.devices.lock) {
        standIns.cloud.modify(email, "AttachHouseZone", buildJsonObject {
            put("houseIdentifier", houseIdentifier); put("houseZoneName", name); put("houseZoneIcon", "bed")
        })
    }

    private fun appZones() = runBlocking { GarraNexClient.houseService.getCurrentHouse()!!.zones.map { it.name } }

    private fun currentHouse() = runBlocking { GarraNexClient.houseService.getCurrentHouse()!!.identifier }

    @Test
    fun mainScreenRunsTheHouseSyncOncePerProcessStart() {
        login()
        // single() fails unless exactly one finished run matches. Its id is kept so a later run
        // can be told apart.
        val first = finishedRuns("TermaClientSyncHouseWorker", 1).single().id
        waitUntil(what = "the house sync") { App.isRefreshed }

        // Back on the main screen in the same process: the job runs again and skips.
        cloudZone("Bedroom")
        Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        waitUntil(what = "the second run") { finishedRuns("TermaClientSyncHouseWorker", 1).any { it.id != first } }
        // The second run finished, but "Bedroom" is missing from the app's zones, which shows that
        // run skipped the sync.
        assertEquals(listOf("Kitchen"), appZones())
    }

    @Test
    fun goingToTheBackgroundEndsTheJobsAndTheNextStartSyncsAgain() {
        login()
        waitUntil(what = "the house sync") { App.isRefreshed }

        leaveApp()
        // Leaving the app clears isRefreshed, and the next start depends on that to sync again.
        waitUntil(what = "the app in the background") { !App.isRefreshed }

        cloudZone("Bedroom")
        returnToApp()
        // "Bedroom" appearing shows the new start fetched the house changed while the app was
        // away.
        waitUntil(what = "the sync of the new start") { App.isRefreshed && "Bedroom" in appZones() }
    }

    @Test
    fun switchingTheHouseRunsTheTelemetryJob() {
        val cottage = house(email, name = "Cottage", zone = "Hall", heaters = emptyList())
        val main = login()
        // Login may select either house, so the switch targets whichever one is not current.
        val other = if (currentHouse() == cottage) houseIdentifier else cottage
        // Runs an earlier switch in this JVM left under the job's name.
        val earlier = finishedRuns("TermaClientSyncTelemetryWorker", 0).map { it.id }

        main.findViewById<View>(R.id.select_house_fragment_container).performClick()
        var list: ListView? = null
        waitUntil(what = "the house list") {
            val dialog = fragments(main.supportFragmentManager).filterIsInstance<SelectHouseDialogFragment>().firstOrNull()
            list = dialog?.view?.findViewById(R.id.select_house_list)
            list?.adapter?.count == 2
        }
        shadowOf(list!!).populateItems()
        // The row is chosen by its tag, which holds a house identifier, not by its position.
        shadowOf(list).performItemClick((0 until list!!.childCount).first { list!!.getChildAt(it).tag == other })
        (list!!.rootView.findViewById<View>(R.id.house_list_set_button)).performClick()

        waitUntil(what = "the telemetry job's run") { finishedRuns("TermaClientSyncTelemetryWorker", 1).any { it.id !in earlier } }
        assertEquals(other, currentHouse())
    }
}
