/*
 * Hosts the main navigation screen and keeps its shared view models, navigation and background
 * location handling in step with the selected house. When the UI is set up it blocks while it
 * loads the current house with its zones and devices, then a launched coroutine loads
 * notifications, configures smart location and follows any notification extras on the intent. An
 * observer on the current house navigates back to the start screen when the house name changes.
 * Location setup moves from the permission request to onRequestPermissionsResult, then to the
 * location-settings prompt and onActivityResult, and ends by starting the update service or
 * showing a warning. Each resume enqueues a unique house sync job, and a loading bar follows
 * App.numberOfOperations.
 */
package com.garranex.mobile

import android.content.Intent
import android.content.pm.PackageManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.NavController
import androidx.navigation.ui.setupWithNavController
import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.api.models.house.extensions.hasSmartLocationEnabled
import com.garranex.mobile.core.api.sync.once.TermaClientSyncHouseWorker
import com.garranex.mobile.core.providers.common.jobs.jobServer
import com.garranex.mobile.core.services.background.BackgroundLocationUpdateService
import com.garranex.mobile.core.services.background.LocationTrackerService
import com.garranex.mobile.core.utils.PermissionsHelper
import com.garranex.mobile.fragments.devices.DevicesViewModel
import com.garranex.mobile.fragments.zones.ZoneModel
import com.garranex.mobile.fragments.zones.ZonesViewModel
import com.garranex.mobile.view.components.AnimationHelper
import com.garranex.mobile.view.components.StateViewModel
import com.garranex.mobile.view.components.TermaActivity
import com.garranex.mobile.view.components.TermaFragment
import com.garranex.mobile.view.components.common.services.ToastService
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class MainActivity : TermaActivity<MainActivity>() {
    /** The house the observer had last; the house picker stores its pick before posting it. */
    private var shownHouse: HouseModel? = null

    /**
     * Registered at the end of initializeUiComponents and removed in onDestroy. Null values are
     * ignored, so a cleared house neither updates shownHouse nor triggers navigation.
     */
    private val observer = Observer<HouseModel> { houseModel ->
        if (houseModel == null) {
            return@Observer
        }

        // runBlocking holds the main thread while the body runs; nothing inside suspends, so the
        // body completes right away.
        runBlocking {
            logger.debug("Main activity selected house observer - house changed....")
            // also returns the previous value, so oldHouse gets the prior house while shownHouse
            // takes the new one in one step. Example: shown "Home", new "home" means no
            // navigation; new "Cabin" navigates.
            val oldHouse = shownHouse.also { shownHouse = houseModel }
            logger.debug("Main activity selected house observer - house changed current: ${oldHouse?.name}, loaded: ${houseModel.name}...")

            // Navigates only when a previous house exists and the names differ ignoring case. The
            // initial value delivered after observe() in initializeUiComponents has none, so it is
            // skipped.
            if (oldHouse != null && (!oldHouse.name.equals(houseModel.name, ignoreCase = true))) {
                logger.debug("Main activity selected house observer - house changed, refreshing...")
                fun redirectToMain() {
                    navController.navigate(R.id.mainStartFragment)
                }

                // Portrait navigates straight to the start destination. Landscape simulates a tap
                // on the zones item so that item's own click handler does the navigation; the safe
                // call does nothing if the layout lacks that view.
                if (!isLandscapeMode) {
                    redirectToMain()
                } else {
                    val zonesLayout = findViewById<LinearLayout>(R.id.zones_landscape_nav_item)
                    zonesLayout?.performClick()
                }
            } else {
                logger.debug("Main activity selected house observer - house changed, refreshing skipped...")
            }
        }
    }

    override val viewIdentifier: Int = R.layout.activity_main

    override val className: KClass<MainActivity> = MainActivity::class

    /**
     * All three view models are scoped to this activity through ViewModelProviders.of(this), so
     * fragments requesting the same class from the activity share these instances.
     */
    private val stateViewModel: StateViewModel by lazy {
        ViewModelProviders.of(this).get(StateViewModel::class.java)
    }

    private val zonesViewModel: ZonesViewModel by lazy {
        ViewModelProviders.of(this).get(ZonesViewModel::class.java)
    }

    private val devicesViewModel: DevicesViewModel by lazy {
        ViewModelProviders.of(this).get(DevicesViewModel::class.java)
    }

    /**
     * Set in initializeUiComponents; the observer, the back handling and the notification
     * redirection all read it afterwards, and reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var navController: NavController

    /**
     * Lazy, so the controller is only built when landscape binding first needs it.
     */
    private val landscapeMenuController: LandscapeNavigationController by lazy {
        LandscapeNavigationController(this)
    }

    /**
     * Each TermaFragment under the nav host is asked in turn to consume the back press; the first
     * one that returns true stops the loop. If none does, the default back behaviour runs. The !!
     * throws if the layout has no nav_host_fragment.
     */
    override fun onBackPressed() {
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
        val activeFragments: List<Fragment> = navHostFragment!!.childFragmentManager.fragments

        var handled = false
        for (f in activeFragments
            .filter { it is TermaFragment<*> }
            .map { it as TermaFragment<*> }) {
            handled = f.onBackPressed()
            if (handled) {
                break
            }
        }
        if (!handled) {
            super.onBackPressed()
        }
    }


    /**
     * Order matters: the nav controller must exist before either navigation binding. The data load
     * blocks, so zones and devices are already set when the launched redirection searches them.
     */
    override fun initializeUiComponents() {
        super.initializeUiComponents()

        checkLoadingView()

        navController = getMainNavController()

        tryBindPortraitNavigationBehaviour()
        tryBindLandscapeNavigationBehaviour()

        // Either extra shows the overlay; tryRedirectToNotifications hides it again in its finally
        // block.
        val hasNotificationsRedirection = intent.hasExtra("NOTIFICATION_ZONE_NAME") ||
                intent.hasExtra("NOTIFICATION_DEVICE_SERIAL_NUMBER")

        if (hasNotificationsRedirection) {
            AnimationHelper.showLoadingScreen(findViewById<FrameLayout>(R.id.progress_overlay))
        }

        // Blocks the calling thread until the house, zones and devices are fetched, so later steps
        // see populated view models.
        runBlocking {
            val house = GarraNexClient.houseService.getCurrentHouse()

            stateViewModel.currentHouse.value = house
            logger.debug("Initial setting viewmodel current house to: ${house}")
            // With no current house, zones and devices keep their previous values and a
            // redirection finds no match.
            if (house == null) {
                return@runBlocking
            }

            zonesViewModel.zones.value = GarraNexClient.zonesTelemetryService.getHouseZonesModels(house, null)
            devicesViewModel.devices.value = GarraNexClient.zonesTelemetryService.getDevicesData(house, null)
        }

        // Runs in sequence: notifications, then location setup, then redirection. So the overlay
        // stays up until location setup has returned.
        launch {
            stateViewModel.notifications.value = GarraNexClient.notificationService.getCurrentHouseNotifications()
            initSmartLocalizationService()
            if (hasNotificationsRedirection) {
                tryRedirectToNotifications()
            }
        }

        stateViewModel.currentHouse.observe(this, observer)
    }

    /**
     * setupWithNavController ties bottom menu item ids to destinations. The checked item is then
     * restored from currentFragment, which holds a menu item id; an unknown id makes findItem
     * return null, and nothing is checked.
     */
    private fun tryBindPortraitNavigationBehaviour() {
        if (isPortraitMode) {
            logger.debug("PORTRAIT MODE")
            val nav = findViewById<BottomNavigationView>(R.id.bottom_nav)
            if (nav != null) {
                nav.setupWithNavController(navController)
            }

            if (stateViewModel.currentFragment.value != null) {
                val bottomNavMenu = nav?.menu
                val item = if (nav == null || bottomNavMenu == null) {
                    null
                } else {
                    bottomNavMenu.findItem(stateViewModel.currentFragment.value!!)
                }

                // init selection to one in nav view model
                item?.isChecked = true
            }
        }
    }

    private fun tryBindLandscapeNavigationBehaviour() {
        if (isLandscapeMode) {
            logger.debug("LANDSCAPE MODE")
            landscapeMenuController.init(stateViewModel.currentFragment.value)
        }
    }

    /**
     * The zone extra takes priority, so a device extra in the same intent is ignored. An extra is
     * removed only when a match is found, so an unmatched extra stays on the intent. Any exception
     * is logged, and the overlay is hidden in every case.
     */
    private fun tryRedirectToNotifications() {
        try {
            val zoneName = "NOTIFICATION_ZONE_NAME"
            val deviceSerialNumber = "NOTIFICATION_DEVICE_SERIAL_NUMBER"

            val redirectToNotificationsZone = intent.hasExtra(zoneName)
            if (redirectToNotificationsZone) {
                val notificationZoneName = intent.getStringExtra(zoneName)
                // Zone names must match exactly, while device identifiers further down are
                // compared ignoring case.
                val foundZone =
                    zonesViewModel.zones.value?.firstOrNull {
                        it.name == notificationZoneName
                    }
                if (foundZone != null) {
                    (zonesViewModel.selectedZone as MutableLiveData<ZoneModel>).value = foundZone
                    navController.navigate(R.id.zoneDetailsFragment)
                    intent.removeExtra(zoneName)
                }
            } else {
                val redirectToNotificationDeviceSerialNumber = intent.hasExtra(deviceSerialNumber)
                if (redirectToNotificationDeviceSerialNumber) {
                    val notificationDeviceSerialNumber = intent.getStringExtra(deviceSerialNumber)
                    val foundDevice =
                        devicesViewModel.devices.value?.firstOrNull {
                            it.device.deviceIdentifier.equals(
                                notificationDeviceSerialNumber,
                                ignoreCase = true
                            )
                        }
                    if (foundDevice != null) {
                        devicesViewModel.currentDevice = foundDevice
                        // Navigating to the device list first leaves it on the back stack, so
                        // going back from the details screen lands on the list.
                        navController.navigate(R.id.devicesFragment)
                        navController.navigate(R.id.deviceDetailsFragment)
                        intent.removeExtra(deviceSerialNumber)
                    }
                }
            }
        } catch (e: Throwable) {
            logger.error("Failed to load from notifications...", e)
        } finally {
            AnimationHelper.hideLoadingScreen(findViewById<FrameLayout>(R.id.progress_overlay))
        }
    }

    /**
     * Houses are fetched on IO, and the decisions run on Main. If no house has smart location, the
     * update service is stopped. If location permission is missing, it is requested at most once
     * (guarded by App.locationPermissionAsked) and the service is stopped. If permission is
     * granted, the user is asked to enable location settings.
     */
    private suspend fun initSmartLocalizationService() = coroutineScope {
        val houses = withContext(Dispatchers.IO) {
            GarraNexClient.houseService.getAllHouses()
        }

        withContext(Dispatchers.Main) {
            val hasLocalizationSet = houses.hasSmartLocationEnabled()
            if (!hasLocalizationSet) {
                logger.debug("Disable location service...")
                BackgroundLocationUpdateService.stop()
                return@withContext
            }

            logger.debug("Checking for location permissions...")
            // require location services
            if (!PermissionsHelper.isAccessLocationsGranted(this@MainActivity)) {
                logger.debug("Checking for location permissions, failed - Asking for location permissions...")
                // Once the flag is set, later calls only log and return, so the permission dialog
                // is not shown again.
                if (!App.locationPermissionAsked) {
                    App.locationPermissionAsked = true
                    logger.debug("Checking for location permissions, failed - Asking for location permissions, await for user response...")
                    // The grant result arrives in onRequestPermissionsResult; the lambda passed
                    // here shows the smart localization warning.
                    PermissionsHelper.requestAccessLocations(this@MainActivity) {
                        ToastService.toast(
                            this@MainActivity,
                            getString(R.string.smart_localization_may_not_work)
                        )
                    }
                    BackgroundLocationUpdateService.stop()
                } else {
                    logger.debug("Checking for location permissions, failed - Asking for location permissions, skipped already asked...")
                }

                return@withContext
            } else {
                val locationRequest = LocationTrackerService.getLocationRequest(houses)

                logger.debug("Checking for location permissions, ok - requesting location updates...")

                // The callback reuses the houses already loaded and passes enable=false, so the
                // API is not told to allow tracking on this path.
                PermissionsHelper.requestForLocationSettingEnabling(
                    this@MainActivity,
                    locationRequest,
                    {
                        runLocationSenderService(houses, false)
                    }
                )
            }
        }
    }

    /**
     * An empty list makes it reload all houses first. enable=true also reports to the API that
     * tracking is allowed. Any Throwable is logged at debug level and swallowed.
     */
    public fun runLocationSenderService(
        houses: List<HouseModel>,
        enable: Boolean
    ) {
        try {
            var elements = houses

            if (elements.count() == 0) {
                logger.debug("Location handler - Pulling house list")
                // Blocks the caller until the IO fetch returns.
                elements = runBlocking {
                    withContext(Dispatchers.IO) {
                        GarraNexClient.houseService.getAllHouses()
                    }
                }
            }

            logger.debug("Location handler - All location permissions already granted.")

            if (elements.hasSmartLocationEnabled()) {
                logger.debug("Location handler - Starting background location update service...")
                BackgroundLocationUpdateService.start()
                logger.debug("Location handler - Starting background location update service, done.")
                if (enable) {
                    logger.debug("Location handler - Starting background location update service, inform api...")
                    GarraNexClient.userLocationService.allowLocationTracking(true)
                    logger.debug("Location handler - Starting background location update service, inform api, done.")
                }
            } else {
                logger.debug("Location handler - Starting background location update service, skipped smart option is disabled")
            }
        } catch (e: Throwable) {
            logger.debug("Location handler - Failed to init: ${e.message}")
        }
    }

    /**
     * Only the location permission request is handled. Cancelled requests give empty arrays and
     * fall into the else branch, as do partial grants.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        logger.debug("MainActivity::onRequestPermissionsResult::${requestCode}")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PermissionsHelper.REQUEST_LOCATION_PERMISSIONS) {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })) {
                // Uses the default location request and passes an empty list with enable=true, so
                // runLocationSenderService reloads the houses and informs the API.
                PermissionsHelper.requestForLocationSettingEnabling(
                    this,
                    LocationTrackerService.getLocationRequest(),
                    { runLocationSenderService(emptyList(), true) }
                )
            } else {
                ensureLocationEnabledOnLocalizationSet()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        logger.debug("MainActivity::onActivityResult::${requestCode}")
        super.onActivityResult(requestCode, resultCode, data)
        // This result comes from the location-settings prompt; declining disables API tracking and
        // may warn the user.
        if (requestCode == PermissionsHelper.REQUEST_CHECK_SETTINGS) {
            if (resultCode == RESULT_OK) {
                BackgroundLocationUpdateService.start()
                GarraNexClient.userLocationService.allowLocationTracking(true)
            } else {
                ensureLocationEnabledOnLocalizationSet()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    /**
     * The settings item is consumed with no action. Logout returns true at once while logoutUser
     * runs on IO in a launched coroutine.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        return when (item.itemId) {
            R.id.action_settings -> true
            R.id.action_logout -> {
                launch {
                    withContext(Dispatchers.IO) {
                        GarraNexClient.authService.logoutUser()
                    }
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onStart() {
        super.onStart()
        ensureGooglePlayServicesInstalled()
        logger.debug("onStart")
        // Together with onPause this makes every onResume after the first onStart enqueue a sync,
        // because the flag is never set back to false.
        triggerJobOnResume = true
    }

    override fun onPause() {
        super.onPause()
        logger.debug("onPause")
        triggerJobOnResume = true
    }

    private var triggerJobOnResume = false

    override fun onResume() {
        super.onResume()
        ensureGooglePlayServicesInstalled()

        if (triggerJobOnResume) {
            logger.debug("Pulling latest topology & telemetry...")

            // The unique work name is the worker's simple class name, and REPLACE cancels any
            // pending or running work with that name, so repeated resumes keep one sync in flight.
            // The "done" log below runs right after launch, not after the sync.
            launch {
                withContext(Dispatchers.IO) {
                    try {
                        val server = App.context.jobServer(logger)
                        val syncHouseData = TermaClientSyncHouseWorker::class.simpleName!!

                        val request = OneTimeWorkRequest.Builder(TermaClientSyncHouseWorker::class.java)
                            .setInitialDelay(0L, TimeUnit.SECONDS)
                            .setBackoffCriteria(BackoffPolicy.LINEAR, 0L, TimeUnit.SECONDS)
                            .addTag(syncHouseData)
                            .build()
                        server.manager.enqueueUniqueWork(syncHouseData, ExistingWorkPolicy.REPLACE, request)
                        server.logger.debug("Job(${request.id}) [${syncHouseData}] Starting job with delay 0 [s]")
                    } catch (e: Throwable) {
                        logger.debug("MainActivity - error ${e}")
                    }
                }
            }

            logger.debug("Pulling latest topology & telemetry, done.")
        } else {
            logger.debug("Syncing topology & telemetry changes - skipped.")
        }
    }


    /**
     * Tracking is switched off in the API first, then the houses are fetched while the thread
     * blocks. break limits the warning to one toast, shown for the first house with smart location
     * enabled; with no such house, no toast appears.
     */
    private fun ensureLocationEnabledOnLocalizationSet() {
        logger.debug("Location handler - Disable location tracking.")
        GarraNexClient.userLocationService.allowLocationTracking(false)
        logger.debug("Location handler - Checking if location permissions are required...")
        for (house in runBlocking {
            withContext(Dispatchers.IO) {
                GarraNexClient.houseService.getAllHouses()
            }
        }) {
            if (!house.hasSmartLocationEnabled()) {
                logger.debug("Location handler - Checking(${house.name}) location permissions are required, no - ok.")
                continue
            }
            logger.debug("Location handler - Checking(${house.name}) location permissions are required, yes - will not work.")
            // require location services
            ToastService.toast(
                this,
                getString(R.string.smart_localization_may_not_work)
            )
            break
        }
    }

    /**
     * Called from both onStart and onResume. If Play Services is unavailable,
     * makeGooglePlayServicesAvailable may prompt the user; its returned Task is not observed here.
     */
    private fun ensureGooglePlayServicesInstalled() {
        logger.debug("Checking Google Play Services")
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val status = googleApiAvailability.isGooglePlayServicesAvailable(this)
        if (status != ConnectionResult.SUCCESS) {
            logger.debug("Checking Google Play Services - missing, trying to install")
            googleApiAvailability.makeGooglePlayServicesAvailable(this)
        } else {
            logger.debug("Checking Google Play Services - installed")
        }
    }

    /**
     * Rechecks the loading bar after the base class has handled the wait, using the same operation
     * count.
     */
    override fun loadingWait() {
        super.loadingWait()
        checkLoadingView()
    }

    /**
     * Rechecks the loading bar after the base class has handled the signal, so it hides once the
     * operation count reaches 0.
     */
    override fun loadingSignal() {
        super.loadingSignal()
        checkLoadingView()
    }

    override fun onDestroy() {
        super.onDestroy()
        stateViewModel.currentHouse.removeObserver(observer)
    }

    /**
     * Posted to the UI thread, so it may be called from any thread. The view shows only while at
     * least one operation is counted. At 0 it is hidden.
     */
    private fun checkLoadingView() = runOnUiThread {
        val loadingView =
            findViewById<ProgressBar>(R.id.loading_view)

        // Any count of 0 or less hides the bar, for example 1 shows it and 0 hides it.
        loadingView.visibility =
            if (App.numberOfOperations > 0) View.VISIBLE else View.GONE
    }
}
