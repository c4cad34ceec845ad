/*
 * Gives each background-job test a new account with one house before every test, then lets
 * subclasses log in to MainActivity and wait for finished runs of a WorkManager unique work. The
 * @Before method must run before either helper, because email and houseIdentifier stay unset until
 * it does.
 */
package com.garranex.mobile.background

import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.garranex.mobile.MainActivity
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
            // The work infos are read again on every poll. Succeeded, failed and cancelled runs
            // all count as finished. The list returned is the last one read, so it may hold more
            // than count runs.
            runs = WorkManager.getInstance(app).getWorkInfosForUniqueWork(worker).get().filter { it.state.isFinished }
            runs.size >= count
        }
        return runs
    }
}
