/*
 * Tests the house picker in MainActivity's header, for an account whose second house, "Cottage",
 * is made in CloudStandIn before login. openPicker waits for the header to show the current house,
 * opens the dialog, and waits until its list shows both houses, Cottage then Home. Switching is
 * checked three ways: in the header, in the app's house service, and through a new telemetry job.
 * Adding a house is checked by the activity the picker starts.
 */
package com.garranex.mobile.settings

import android.view.View
import android.widget.ListView
import androidx.work.WorkManager
import com.garranex.mobile.CreateHouseActivity
import com.garranex.mobile.MainActivity
import com.garranex.mobile.R
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.sync.once.TermaClientSyncTelemetryWorker
import com.garranex.mobile.fragments.houses.SelectHouseDialogFragment
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.modify

class SwitchHouseTest : SettingsTestBase() {

    /** The main screen of an account with a second house, "Cottage"; the header opens the picker. */
    private fun openPicker(): Pair<MainActivity, SelectHouseDialogFragment> {
        val main = openMainScreen {
            // The same CreateHouse modification house() uses, run under the cloud lock before
            // login.
            modify(email, "CreateHouse", buildJsonObject { put("name", "Cottage"); put("timeZone", "UTC") })
        }
        waitUntil(what = "the current house in the header") { "Home" in texts(main.findViewById(R.id.select_house_fragment_container)) }
        main.findViewById<View>(R.id.select_house_fragment_container).performClick()
        val picker = shownDialog<SelectHouseDialogFragment>(main)
        // flatten joins the rows' texts. Each row shows one text, the house name.
        waitUntil(what = "both houses") { rows(picker.requireView().findViewById(R.id.select_house_list)).flatten() == listOf("Cottage", "Home") }
        return main to picker
    }

    @Test
    fun switchToTheOtherHouse() {
        val (main, picker) = openPicker()
        // Ids of the unique work named after the worker's class. Comparing id sets before and
        // after shows a job enqueued by the switch, even while an older one is still listed.
        val telemetryJobs = { WorkManager.getInstance(app).getWorkInfosForUniqueWork(TermaClientSyncTelemetryWorker::class.simpleName!!).get().map { it.id } }
        val before = telemetryJobs()
        tapRow(picker.requireView().findViewById<ListView>(R.id.select_house_list), "Cottage")
        // The set button confirms the row chosen above.
        picker.requireView().findViewById<View>(R.id.house_list_set_button).performClick()
        waitUntil(what = "the other house in the header") { "Cottage" in texts(main.findViewById(R.id.select_house_fragment_container)) }
        // Reads the current house from the app's own house service, not from the screen.
        assertEquals("Cottage", runBlocking { GarraNexClient.houseService.getCurrentHouse()!!.name })
        // A new job fetches the new house's telemetry at once.
        waitUntil(what = "a telemetry job") { (telemetryJobs() - before.toSet()).isNotEmpty() }
    }

    @Test
    fun addAHouse() {
        val (main, picker) = openPicker()
        picker.requireView().findViewById<View>(R.id.house_add_new).performClick()
        // nextStarted waits for the started intent. Only its class is checked; the activity is not
        // created.
        assertEquals(CreateHouseActivity::class.java.name, nextStarted().component!!.className)
        waitUntil(what = "the picker closed") { picker.view == null }
        // Adding a house does not change the current one.
        assertTrue("Home" in texts(main.findViewById(R.id.select_house_fragment_container)))
    }
}
