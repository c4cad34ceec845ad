package com.garranex.mobile.background

import com.garranex.mobile.App
import com.garranex.mobile.core.api.GarraNexClient
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Test
import standin.modify

class HouseSyncJobTest : BackgroundTest() {

    @Test
    fun mainScreenResumeRunsTheHouseSyncOncePerProcess() {
        val main = loginToMain()
        finishedRuns("TermaClientSyncHouseWorker", 1)
        waitUntil(what = "the house sync") { App.isRefreshed }

        // A zone added elsewhere: a later resume runs the job again, which skips (already refreshed).
        synchronized(standIns.devices.lock) {
            standIns.cloud.modify(email, "AttachHouseZone", buildJsonObject {
                put("houseIdentifier", houseIdentifier); put("houseZoneName", "Bedroom"); put("houseZoneIcon", "bed")
            })
        }
        main.pause().resume()
        finishedRuns("TermaClientSyncHouseWorker", 1)
        val zones = runBlocking { GarraNexClient.houseService.getCurrentHouse()!!.zones.map { it.name } }
        assertEquals(listOf("Kitchen"), zones)
    }
}
