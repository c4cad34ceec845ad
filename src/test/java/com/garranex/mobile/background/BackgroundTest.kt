package com.garranex.mobile.background

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.garranex.mobile.MainActivity
import com.garranex.mobile.core.providers.common.jobs.JobServer
import com.garranex.mobile.support.AppTest
import org.junit.Assert.assertEquals
import org.junit.Before

/**
 * The background jobs' tests: an account with a house (zone Kitchen, the first heater) on the
 * cloud stand-in, logged in from the app's start up to the main screen.
 */
abstract class BackgroundTest : AppTest() {

    lateinit var email: String
    lateinit var houseIdentifier: String

    /**
     * Each test is a new start of the app, but Robolectric keeps the JVM's statics: WorkManager
     * (set up once per process by JobServer) and the uncaught-exception handler start anew with
     * this test's application. Android names the app's process after its package when the manifest
     * names none; Robolectric leaves the name empty, and WorkManager would then take this for a
     * secondary process and run nothing.
     */
    @Before
    fun newProcess() {
        app.applicationInfo.processName = app.packageName
        WorkManagerImpl.setDelegate(null)
        JobServer.isConfigured = false
        Thread.setDefaultUncaughtExceptionHandler(null)
    }

    @Before
    fun accountWithHouse() {
        email = account().first
        houseIdentifier = house(email, zone = "Kitchen", heaters = listOf(HEATERS[0]))
    }

    /** From the launcher through the login screen and the loader to the main screen. */
    fun login(): MainActivity {
        val main = logIn(email to "Secret123!")
        assertEquals(MainActivity::class.java, main.javaClass)
        return main as MainActivity
    }

    /** The runs of the unique work named after [worker] that have ended, waiting for [count] of them. */
    fun finishedRuns(worker: String, count: Int): List<WorkInfo> {
        var runs = emptyList<WorkInfo>()
        waitUntil(what = "$count finished run(s) of $worker") {
            runs = WorkManager.getInstance(app).getWorkInfosForUniqueWork(worker).get().filter { it.state.isFinished }
            runs.size >= count
        }
        return runs
    }
}
