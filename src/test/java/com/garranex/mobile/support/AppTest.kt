package com.garranex.mobile.support

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import kotlin.reflect.KClass
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import java.util.concurrent.CopyOnWriteArrayList
import com.garranex.mobile.LoginActivity
import com.garranex.mobile.R
import com.garranex.mobile.SplashActivity
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.storage.IStorageProvider
import org.kodein.di.direct
import org.kodein.di.generic.instance
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import standin.devices
import standin.modify
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import com.garranex.mobile.App
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.firebase.FirebaseApp
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.garranex.mobile.core.providers.common.jobs.JobServer
import com.garranex.mobile.core.providers.common.network.NetworkManagers
import com.garranex.mobile.view.components.common.handlers.setExceptionHandler
import io.paperdb.Paper
import timber.log.Timber
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.annotation.Config
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo
import java.time.Duration
import standin.Account
import standin.StandIns

/**
 * Base of the app's tests: Robolectric hosts the app (App from the manifest), and the stand-ins of
 * stubs/server run for the whole test JVM, with the settings that point the app at them set before
 * the app first reads them.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = [ShadowAppManager::class], instrumentedPackages = ["com.garranex.mobile.view.components.common.handlers"])
abstract class AppTest {

    companion object {
        /** Serial numbers of the heaters on the home network, in the app's format. */
        val HEATERS = listOf("GNXHEATER1#1#HT", "GNXHEATER2#4#TH")

        val standIns: StandIns by lazy {
            // A request sent on a connection the stand-in's HTTP server has just kept alive can
            // meet "Unexpected end of file from server"; every request gets its own connection.
            System.setProperty("http.keepAlive", "false")
            StandIns(HEATERS).start().applyAppProperties()
        }

        @BeforeClass
        @JvmStatic
        fun startStandIns() {
            standIns
        }
    }

    val app: App get() = RuntimeEnvironment.getApplication() as App

    /**
     * The phone is on a home Wi-Fi whose broadcast address is 127.0.0.1, where the heater stand-in
     * listens (the app computes the address from the DHCP information).
     */
    @Before
    fun joinHomeWifi() {
        listOf(app.getSystemService(WifiManager::class.java), wifi).distinct().forEach {
            shadowOf(it).setDhcpInfo(DhcpInfo().apply { ipAddress = 0x0100007F; netmask = -1 })
            shadowOf(it).setConnectionInfo(ShadowWifiInfo.newInstance().apply { shadowOf(this).setSSID("home") })
            shadowOf(it).setScanResults(emptyList())
        }
        listOf(app.getSystemService(ConnectivityManager::class.java), connectivity).distinct().forEach {
            shadowOf(it).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        }
    }

    /**
     * The Wi-Fi and connectivity services as the app's network code holds them: the container
     * keeps the first application's for the whole JVM.
     */
    val wifi: WifiManager get() = ServiceProvider.fetch.direct.instance<NetworkManagers>().wifi
    val connectivity: ConnectivityManager get() = ServiceProvider.fetch.direct.instance<NetworkManagers>().network

    /**
     * Each test is a new start of the app, but Robolectric keeps the JVM's statics: WorkManager
     * (set up once per process by JobServer), Paper's books (each bound to the data folder of the
     * test that opened it), AppCompat's list of live activities (a theme change redraws them) and
     * the uncaught-exception handler start anew with this test's application; the handler is the
     * one the app's first view model installs, set here before an earlier test's leftover work can
     * install it with that test's application. Android names the app's process after its package
     * when the manifest names none; Robolectric leaves the name empty, and WorkManager would then
     * take this for a secondary process and run nothing. Firebase's apps are kept per JVM as well.
     * Last, Android creates the content providers the manifest declares (the libraries' SDKs start
     * from them) when it starts the process, before the app's first activity; Robolectric doesn't.
     */
    @Before
    fun newProcess() {
        // The app's own start (App.onCreate's background work) ends before its state is reset.
        awaitAppThreads()
        app.applicationInfo.processName = app.packageName
        WorkManagerImpl.setDelegate(null)
        JobServer.isConfigured = false
        (Paper::class.java.getDeclaredField("mBookMap").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // The container's singletons outlive the test too: forget what the storage provider
        // cached for an earlier test's user.
        ServiceProvider.fetch.direct.instance<IStorageProvider>().clearCache()
        (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }.get(null) as MutableCollection<*>).clear()
        Thread.setDefaultUncaughtExceptionHandler(null)
        app.setExceptionHandler()
        ShadowAppManager.kills = 0
        // The app shows each toast from a thread of its own (ToastService): Robolectric's list of
        // shown toasts takes them from several threads at once.
        ShadowApplication::class.java.getDeclaredField("shownToasts").apply { isAccessible = true }
            .set(shadowOf(app), CopyOnWriteArrayList<Toast>())
        if (LoggedErrors !in Timber.forest()) Timber.plant(LoggedErrors)
        LoggedErrors.errors.clear()
        FirebaseApp.clearInstancesForTest()
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty()
            .sortedByDescending { it.initOrder }
            .forEach {
                @Suppress("UNCHECKED_CAST")
                Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>)
            }
    }

    /**
     * lifecycle-process's owner of the process lifecycle is a static too: the next test's process
     * starts it anew, without this test's observers and count of started activities.
     */
    private fun endProcessLifecycle() {
        val owner = ProcessLifecycleOwner.get()
        ProcessLifecycleOwner::class.java.declaredFields.forEach {
            it.isAccessible = true
            when (it.name) {
                "mStartedCounter", "mResumedCounter" -> it.setInt(owner, 0)
                "mPauseSent", "mStopSent" -> it.setBoolean(owner, true)
                "mRegistry" -> it.set(owner, LifecycleRegistry(owner))
            }
        }
    }

    /**
     * Waits, at most 10 s, until no other thread runs the app's code (a toast's thread idles in
     * its looper for good).
     */
    private fun awaitAppThreads() {
        val start = System.currentTimeMillis()
        fun busy() = Thread.getAllStackTraces().filter { (thread, stack) ->
            thread !== Thread.currentThread() && stack.none { it.className == "android.os.Looper" && it.methodName == "loop" } &&
                stack.any { it.className.startsWith("com.garranex.mobile.") && !it.className.startsWith("com.garranex.mobile.support") }
        }
        while (busy().isNotEmpty() && System.currentTimeMillis() - start < 10_000) Thread.sleep(50)
    }

    /**
     * The end of the test's process: the app's work still running on other threads (a request on
     * its way, a job) would else go on in the next test and act on that test's session. Then a
     * process the app's crash handler ended (ShadowAppManager counts it) is a fault, not a pass.
     */
    @After
    fun endProcess() {
        // The work the app scheduled ends with its process (the next test is a new install).
        if (JobServer.isConfigured) WorkManager.getInstance(app).cancelAllWork().result.get()
        awaitAppThreads()
        endProcessLifecycle()
        val logged = LoggedErrors.errors.joinToString("; ") { it.stackTraceToString().take(1500) }
        assertEquals("the app's process was ended by its crash handler (logged: $logged)", 0, ShadowAppManager.kills)
    }

    /** An account with a confirmed e-mail, made on the cloud stand-in as a registration would. */
    fun account(email: String = "user${System.nanoTime()}@example.com", password: String = "Secret123!"): Pair<String, String> {
        synchronized(standIns.devices.lock) {
            val cloud = standIns.cloud
            cloud.accounts[email.lowercase()] = Account(cloud.accounts.size + 1000L, email, password).apply { emailConfirmed = true }
        }
        return email to password
    }

    /**
     * A house of the account on the cloud stand-in with one zone holding the heaters, made with the
     * modifications the app itself sends; houses that held those heaters before are dropped first.
     * Returns the house's identifier.
     */
    fun house(email: String, name: String = "Home", zone: String = "Living room", heaters: List<String> = HEATERS): String =
        synchronized(standIns.devices.lock) {
            val cloud = standIns.cloud
            cloud.houses.values.removeIf { h -> h.devices().any { it.deviceIdentifier in heaters } }
            val id = cloud.modify(email, "CreateHouse", buildJsonObject { put("name", name); put("timeZone", "UTC") })!!.identifier
            cloud.modify(email, "AttachHouseZone", buildJsonObject {
                put("houseIdentifier", id); put("houseZoneName", zone); put("houseZoneIcon", "couch")
            })
            heaters.forEachIndexed { index, serial ->
                cloud.modify(email, "AttachHouseZoneDevice", buildJsonObject {
                    put("houseIdentifier", id); put("houseZoneName", zone); put("serialNumber", serial)
                    put("deviceName", "Heater ${index + 1}"); put("heatingPowerCapabilities", 1000)
                })
            }
            id
        }

    /** The login screen the launcher opens when nobody is logged in. */
    fun loginScreen(): LoginActivity {
        follow<SplashActivity>(Intent(app, SplashActivity::class.java))
        return follow(nextStarted())
    }

    /**
     * Logs in from the app's start as a user would (launcher, login screen, loader) and returns the
     * screen the app then opens: MainActivity, or CreateHouseActivity for an account with no house.
     */
    fun logIn(credentials: Pair<String, String> = account()): Activity {
        val login = loginScreen()
        login.findViewById<EditText>(R.id.address_text).setText(credentials.first)
        login.findViewById<EditText>(R.id.password_text).setText(credentials.second)
        login.findViewById<Button>(R.id.login_button).performClick()
        follow<Activity>(nextStarted())
        return follow(nextStarted())
    }

    /**
     * Runs the main looper, its clock moving on 50 ms a turn, until [condition] holds, while the
     * app's background work goes on.
     */
    fun waitUntil(timeoutMillis: Long = 20_000, what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            Thread.sleep(20)
        }
        fail("Timed out waiting for $what")
    }

    /** Waits until a toast with [text] has been shown. */
    fun waitForToast(text: String) = waitUntil(what = "toast '$text'") { ShadowToast.showedToast(text) }

    /** The next activity the app started, waiting for it. */
    fun nextStarted(timeoutMillis: Long = 20_000): Intent {
        var intent: Intent? = null
        waitUntil(timeoutMillis, "an activity to start") {
            intent = shadowOf(app).nextStartedActivity
            intent != null
        }
        return intent!!
    }

    /** The activities [follow] started, in that order. */
    private val followed = mutableListOf<ActivityController<out Activity>>()

    /** Creates, starts and resumes the activity the intent names, as the system would. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> follow(intent: Intent): T =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().also { followed += it }.get()

    /**
     * The user leaves the app (Home): Android has stopped each activity the user left on the way
     * (finished, or covered by a later one) and now stops the one on top too.
     */
    fun leaveApp() = followed.forEach { it.pause().stop() }

    /**
     * The screen turns: Android saves the activity's state, destroys it and builds it again from
     * that state, and the [dialog] it showed comes back.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : FragmentActivity> rotate(activity: T, dialog: KClass<out Fragment>): T {
        val turned = followed.first { it.get() === activity }.recreate().get() as T
        waitUntil(what = "the ${dialog.simpleName} after the turn") {
            fragments(turned.supportFragmentManager).any { dialog.isInstance(it) && it.view != null }
        }
        return turned
    }

    /** Every fragment of [manager] and of the fragments it holds. */
    fun fragments(manager: FragmentManager): List<Fragment> =
        manager.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }

    /** The user comes back to the app: Android restarts its activity on top. */
    fun returnToApp() {
        followed.last { !it.get().isFinishing }.restart().resume()
    }

    /** The texts shown in a view tree, in order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

/**
 * The host's end of a process: under Robolectric the process is the test JVM, so the app's
 * AppManager.killApp (exitProcess) is counted instead.
 */
@Implements(className = "com.garranex.mobile.view.components.common.handlers.AppManager", isInAndroidSdk = false)
class ShadowAppManager {
    @Implementation
    fun killApp() {
        kills++
    }

    companion object {
        @Volatile
        var kills = 0
    }
}

/** The errors the app logs through its loggers (its crash handler logs what reached it). */
private object LoggedErrors : Timber.Tree() {
    val errors = CopyOnWriteArrayList<Throwable>()

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        if (t != null) errors.add(t)
    }
}
