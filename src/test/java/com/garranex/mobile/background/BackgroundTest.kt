package com.garranex.mobile.background

import android.widget.Button
import android.widget.EditText
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import android.content.Intent
import com.garranex.mobile.InitViewLoaderActivity
import com.garranex.mobile.LoginActivity
import com.garranex.mobile.MainActivity
import com.garranex.mobile.R
import com.garranex.mobile.SplashActivity
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.jobs.JobServer
import com.garranex.mobile.core.providers.common.storage.IStorageProvider
import com.garranex.mobile.support.AppTest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.Robolectric
import org.kodein.di.generic.instance
import org.robolectric.android.controller.ActivityController
import standin.modify

/**
 * The background jobs' tests: an account with a house (one zone) on the cloud
 * stand-in, logged in from the app's start up to the main screen.
 */
abstract class BackgroundTest : AppTest() {

    lateinit var email: String
    lateinit var houseIdentifier: String

    /**
     * Each test is a new process, but Robolectric keeps the JVM's statics between tests: WorkManager
     * (set up once per process by JobServer), the uncaught-exception handler and the container's
     * storage caches start anew with this test's application, as after a fresh install.
     */
    @Before
    fun newProcess() {
        WorkManagerImpl.setDelegate(null)
        JobServer.isConfigured = false
        Thread.setDefaultUncaughtExceptionHandler(null)
        val storage: IStorageProvider by ServiceProvider.fetch.instance()
        storage.clearCache()
    }

    @Before
    fun accountWithHouse() {
        email = account().first
        synchronized(standIns.devices.lock) {
            val cloud = standIns.cloud
            houseIdentifier = cloud.modify(email, "CreateHouse", buildJsonObject { put("name", "Home"); put("timeZone", "Europe/Warsaw") })!!.identifier
            cloud.modify(email, "AttachHouseZone", buildJsonObject {
                put("houseIdentifier", houseIdentifier); put("houseZoneName", "Kitchen"); put("houseZoneIcon", "pot")
            })
        }
    }

    /**
     * From the launcher through the login screen and the loader; returns the loader's intent for
     * the main screen.
     */
    fun login(): Intent {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val login = follow<LoginActivity>(nextStarted())
        login.findViewById<EditText>(R.id.address_text).setText(email)
        login.findViewById<EditText>(R.id.password_text).setText("Secret123!")
        login.findViewById<Button>(R.id.login_button).performClick()
        follow<InitViewLoaderActivity>(nextStarted())
        val main = nextStarted()
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        return main
    }

    /** Logged in, on the main screen. */
    fun loginToMain(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, login()).setup()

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
