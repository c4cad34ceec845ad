/*
 * Follows the crash path from an uncaught exception on the main screen to a Crash report on
 * standIns.cloud. The default handler must kill the process once and restart SplashActivity with
 * the exception message. The splash then shows a dialog whose positive button sends the report,
 * and the app is restarted a second time. ShadowAppManager.kills is shared static state, so the
 * test sets it to zero at the start and again at the end.
 */
package com.garranex.mobile.background

import android.app.AlertDialog
import android.content.DialogInterface
import com.garranex.mobile.SplashActivity
import com.garranex.mobile.support.ShadowAppManager
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog

class CrashReportJobTest : BackgroundTest() {

    /**
     * Returns the value of the entry in the report's properties array whose type equals key. It
     * yields null when no entry matches, but throws when the report has no properties array.
     */
    private fun JsonObject.property(key: String) =
        this["properties"]!!.jsonArray.map { it.jsonObject }.firstOrNull { it["type"]?.jsonPrimitive?.content == key }?.get("value")?.jsonPrimitive?.content

    @Test
    fun uncaughtExceptionRestartsWithTheReportDialogThatSendsTheReport() {
        ShadowAppManager.kills = 0
        login()
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        assertEquals(1, ShadowAppManager.kills)

        val restart = nextStarted()
        assertEquals(SplashActivity::class.java.name, restart.component!!.className)
        assertNotNull(restart.getStringExtra("UNCAUGHT_EXCEPTION_MESSAGE"))
        follow<SplashActivity>(restart)

        var dialog: AlertDialog? = null
        waitUntil(what = "the crash dialog") { dialog = ShadowAlertDialog.getLatestAlertDialog(); dialog?.isShowing == true }
        dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        waitUntil(what = "the crash report on the cloud") { standIns.cloud.reports.any { it.property("Error") == "boom" } }
        val report = standIns.cloud.reports.last { it.property("Error") == "boom" }
        assertEquals("Crash", report["type"]!!.jsonPrimitive.content)
        // The second kill is the restart after the report is sent, which is why the count to wait
        // for is 2 and not 1.
        waitUntil(what = "the restart after the report") { ShadowAppManager.kills == 2 }
        assertEquals(SplashActivity::class.java.name, nextStarted().component!!.className)
        ShadowAppManager.kills = 0
    }
}
