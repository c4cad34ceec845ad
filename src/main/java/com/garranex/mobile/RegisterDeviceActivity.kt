/*
 * Guides the user through registering a device to a house, or through reconfiguring a device's
 * Wi-Fi when launched in reconfigure mode. onCreate reads the house id and mode from the intent,
 * then asks for location permission and location settings. The QR or manual-code screen returns a
 * serial number and auth code, which onActivityResult stores in deviceNetworkCredentials.
 * getNetworkInfoAndRegister then runs the registered check (skipped when reconfiguring) and calls
 * register, which opens the progress screen. The progress screen's result either opens
 * AssignDeviceActivity or finishes this screen, with request codes routing each result to its
 * branch.
 */
package com.garranex.mobile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import com.google.android.gms.location.LocationRequest
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.client.device.control.IGarraNexHouseDeviceControlService
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.network.models.LocalNetworkCredentials
import com.garranex.mobile.core.providers.common.storage.models.HouseNetwork
import com.garranex.mobile.core.services.house.IHouseNetworksService
import com.garranex.mobile.core.utils.PermissionsHelper
import com.garranex.mobile.fragments.devices.DeviceParingInfoDialog
import com.garranex.mobile.view.components.AnimationHelper
import com.garranex.mobile.view.components.TermaActivity
import com.garranex.mobile.view.components.common.services.ToastService

import kotlin.reflect.KClass

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.kodein.di.Instance
import org.kodein.di.TT
import org.kodein.di.TypeReference

class RegisterDeviceActivity: TermaActivity<RegisterDeviceActivity>() {
    override val className: KClass<RegisterDeviceActivity> = RegisterDeviceActivity::class
    override val viewIdentifier: Int = R.layout.activity_register_device

    /**
     * Filled in onCreate from HOUSE_ID_EXTRAS, becoming "" when the extra is missing, and passed
     * as HOUSE_ID_EXTRAS to every screen this activity starts.
     */
    lateinit var houseIdentifier: String
    /**
     * When true, the header changes, the already-registered check is skipped, and a successful
     * progress result finishes this screen instead of opening AssignDeviceActivity.
     */
    internal var justConfigure: Boolean = false

    override fun initializeUiComponents() {
        super.initializeUiComponents()

        // The header depends on justConfigure, so that field must be set before this method runs.
        val headerViewText: String = if (justConfigure)
            this.localizationProvider.translate(R.string.device_details_wifi_settings)
        else
            this.localizationProvider.translate(R.string.register_device_header)
        findViewById<TextView>(R.id.viewTitle).text = headerViewText

        val scanQrCodeButton: Button = findViewById(R.id.scan_device_qr_code_button)
        scanQrCodeButton.setOnClickListener { view ->
            run {
                // Only the house id is passed; the scanned serial number and auth code come back
                // in the result intent.
                val extras = mapOf(Pair("HOUSE_ID_EXTRAS",
                    houseIdentifier))
                val intent = Intent(this, RegisterDeviceTypeQrActivity::class.java)
                for ((key, value) in extras) {
                    intent.putExtra(key, value)
                }
                // Both entry buttons use the same request code, so scanned and typed codes reach
                // the same branch of onActivityResult.
                startActivityForResult(intent, GET_DEVICE_REGISTRATION_DATA_REQUEST_CODE)
            }
        }

        val writeSerialNumberButton: Button = findViewById(R.id.type_code_manually_button)
        writeSerialNumberButton.setOnClickListener { view ->
            run {
                val extras = mapOf(
                    Pair("HOUSE_ID_EXTRAS",
                        houseIdentifier))
                // Unlike the QR button, this opens the screen where the serial number and auth
                // code are typed by hand.
                val intent = Intent(this, RegisterDeviceTypeCodeActivity::class.java)
                for ((key, value) in extras) {
                    intent.putExtra(key, value)
                }
                startActivityForResult(intent, GET_DEVICE_REGISTRATION_DATA_REQUEST_CODE)
            }
        }
    }

    override fun onBackPressed() {
        // The house lookup runs on the IO dispatcher, and the navigation decision is then made
        // back in this activity's coroutine scope.
        launch {
            val anySavedHouses: Boolean = withContext(Dispatchers.IO) {
                GarraNexClient.houseService.getAllHouses().any()
            }
            if (anySavedHouses) {
                val navigatedFromHouseCreation = this@RegisterDeviceActivity.intent.getBooleanExtra(
                    "NAVIGATED_FROM_HOUSE_CREATION",
                    false)
                val reconfigureMode: Boolean = this@RegisterDeviceActivity.intent.getBooleanExtra("DEVICE_RECONFIGURE_NETWORK_EXTRAS", false)
                // For example, arriving from house creation with no reconfigure flag restarts
                // MainActivity in a fresh task rather than returning to the house creation
                // screens.
                if (navigatedFromHouseCreation && !reconfigureMode) {
                    val intent = Intent(this@RegisterDeviceActivity, MainActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    startActivity(intent)
                } else {
                    super.onBackPressed()
                }
            } else {
                // With no saved houses there is nothing to go back to, so MainActivity is
                // restarted in a cleared task.
                val intent = Intent(this@RegisterDeviceActivity, MainActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both fields are set before super.onCreate, so they already hold the intent's values when
        // the base class runs.
        this.houseIdentifier = this.intent.getStringExtra("HOUSE_ID_EXTRAS") ?: ""
        this.justConfigure= this.intent.getBooleanExtra("DEVICE_RECONFIGURE_NETWORK_EXTRAS", false)
        super.onCreate(savedInstanceState)

        // If fine location is not granted, it is requested, and the callback shows a warning
        // toast.
        if(!PermissionsHelper.isAccessFineLocationGranted(ctx = this))
            PermissionsHelper.requestAccessFineLocation(activity = this, shouldAskCallback = {
                ToastService.toast(this, getString(R.string.pull_wifi_may_not_work))
            })

        // This high-accuracy request is used only to ask the user to turn location settings on.
        // Once they are on (at once, or through the resolution dialog answered in
        // onActivityResult), the pairing info dialog is shown.
        val locationRequest: LocationRequest = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)

        PermissionsHelper.requestForLocationSettingEnabling(
            activity = this,
            locationRequest = locationRequest,
            onSuccessAction = {
                val dialog = DeviceParingInfoDialog()
                dialog.show(supportFragmentManager, className.simpleName)
            })
    }
    /**
     * Each of these codes, like PermissionsHelper.REQUEST_CHECK_SETTINGS, selects its own branch
     * in onActivityResult, so they must stay distinct from one another.
     */
    private val GET_DEVICE_REGISTRATION_DATA_REQUEST_CODE: Int = 858
    internal val GET_DEVICE_REGISTRATION_PROGRESS_DATA_REQUEST_CODE: Int = 859

    /**
     * The three checks are separate ifs rather than else-ifs; only the request code decides which
     * branch runs.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The answer to the location settings' resolution dialog asked for in onCreate.
        if (requestCode == PermissionsHelper.REQUEST_CHECK_SETTINGS) {
            if (resultCode == Activity.RESULT_OK) {
                DeviceParingInfoDialog().show(supportFragmentManager, className.simpleName)
            } else {
                ToastService.toast(this, getString(R.string.register_may_not_work))
            }
        }
        if (requestCode == GET_DEVICE_REGISTRATION_DATA_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if(data != null) {
                // The device's serial number is stored as the SSID and its auth code as the
                // password, because register forwards them as the device's own network name and
                // password.
                this.deviceNetworkCredentials.ssid = data.getStringExtra("TYPED_SERIAL_NUMBER") ?: ""
                this.deviceNetworkCredentials.password = data.getStringExtra("TYPED_SERIAL_AUTH_CODE")
                // The password is replaced with *** so the auth code never reaches the log.
                logger.debug("Selected device - ${deviceNetworkCredentials.ssid}|***")
                getNetworkInfoAndRegister()
            } else {
                // A successful result with no intent gives no credentials, so registration is not
                // attempted.
                ToastService.toast(this, getString(R.string.qr_scann_error))
            }
        }
        if (requestCode == GET_DEVICE_REGISTRATION_PROGRESS_DATA_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (!this.justConfigure) {
                    // The serial number comes from the progress screen's result, not from
                    // deviceNetworkCredentials, and becomes "" if absent.
                    val resultDeviceSerialNumber: String = data!!.getStringExtra("TYPED_SERIAL_NUMBER") ?: ""
                    val extras = mapOf(
                        Pair("DEVICE_SERIAL_NO_EXTRAS", resultDeviceSerialNumber),
                        Pair("HOUSE_ID_EXTRAS", this.houseIdentifier)
                    )
                    val intent = Intent(this, AssignDeviceActivity::class.java)
                    for ((key, value) in extras) {
                        intent.putExtra(key, value)
                    }
                    startActivity(intent)
                } else {
                    logger.debug("Update device's WiFi network - success")
                    this.finish()
                }
            } else {
                // Any non-OK progress result shows a failure toast whose wording depends on the
                // mode.
                ToastService.toast(this, getString(if (this.justConfigure) R.string.device_wifi_settings_failed_update else R.string.register_device_device_not_found))
            }
        }
    }
    /**
     * Both services are resolved by type from the ServiceProvider container through Kodein
     * delegates, on first access.
     */
    private val houseNetworksService: IHouseNetworksService by ServiceProvider.fetch.Instance(TT(object : TypeReference<IHouseNetworksService>() {}))
    internal val houseDeviceControlService: IGarraNexHouseDeviceControlService by ServiceProvider.fetch.Instance(TT(object : TypeReference<IGarraNexHouseDeviceControlService>() {}))
    /**
     * Shared mutable state: onActivityResult fills these credentials before
     * getNetworkInfoAndRegister and register read them, and they start empty.
     */
    internal val deviceNetworkCredentials: LocalNetworkCredentials = LocalNetworkCredentials(
        ssid = "",
        password = ""
    )

    /**
     * Runs in this activity's coroutine scope, so onActivityResult returns at once while the check
     * and registration continue in the background.
     */
    private fun getNetworkInfoAndRegister() {
        launch {
            coroutineScope {
                logger.debug("Trying to check if device is register...")
                // Reconfiguring a device's network skips the "already registered" check.
                if(justConfigure == true) {
                    logger.debug("Trying to check if device is register, trying...")
                    this@RegisterDeviceActivity.register()
                }
                else {
                    // The loading overlay is shown on the main thread just before the IO check and
                    // hidden right after it, so it covers only the network call.
                    withContext(Dispatchers.Main) {
                        AnimationHelper.showLoadingScreen(findViewById<FrameLayout>(R.id.progress_overlay))
                    }

                    val isAlreadyRegisteredResult: Boolean = withContext(Dispatchers.IO) {
                        // The serial number held in ssid is what is checked against
                        // already-registered devices.
                        houseDeviceControlService.isRegister(deviceNetworkCredentials.ssid)
                    }

                    withContext(Dispatchers.Main) {
                        AnimationHelper.hideLoadingScreen(findViewById<FrameLayout>(R.id.progress_overlay))
                    }
                    logger.debug("Trying to check if device is register, isRegisterAlready=${isAlreadyRegisteredResult}.")
                    // Only a device reported as not registered goes on to register; otherwise the
                    // user is told it is already attached.
                    if (isAlreadyRegisteredResult == false) {
                        logger.debug("Trying to check if device is register, trying...")
                        this@RegisterDeviceActivity.register()
                    } else {
                        ToastService.toast(this@RegisterDeviceActivity, getString(R.string.validation_device_already_attached))
                    }
                }
            }
        }
    }

    /**
     * Suspends while the house's stored network is loaded on the IO dispatcher, then builds and
     * starts the progress screen on the main thread.
     */
    internal suspend fun register() {
        val houseNetwork: HouseNetwork? = withContext(Dispatchers.IO) {
            // A null house network, or one without a network, leads to empty local network name
            // and password in the extras below.
            houseNetworksService.get(houseIdentifier)
        }

        withContext(Dispatchers.Main) {
            logger.debug("Location handler - Checking if location permissions are set...")
            // Without enabled location settings only a toast is shown and the progress screen is
            // not started.
            if(PermissionsHelper.isLocationSettingEnabled(activity = this@RegisterDeviceActivity)) {
                logger.debug("Location handler - Checking if location permissions are set, ok.")
                val resultDeviceNetworkName = houseNetwork?.network?.ssid ?: ""
                val resultDeviceNetworkPassword = houseNetwork?.network?.password ?: ""
                // The serial number is sent twice, under both DEVICE_SERIAL_NO_EXTRAS and
                // DEVICE_REGISTER_NETWORK, and justConfigure is sent as the string "true" or
                // "false", not as a boolean extra.
                val extras = mapOf(Pair("HOUSE_ID_EXTRAS",
                    this@RegisterDeviceActivity.houseIdentifier),
                    Pair("DEVICE_SERIAL_NO_EXTRAS", deviceNetworkCredentials.ssid),
                    Pair("DEVICE_REGISTER_NETWORK", deviceNetworkCredentials.ssid),
                    Pair("DEVICE_REGISTER_PASSWORD",
                        deviceNetworkCredentials.password),
                    Pair("DEVICE_REGISTER_LOCAL_NETWORK",
                        resultDeviceNetworkName),
                    Pair("DEVICE_REGISTER__LOCAL_PASSWORD",
                        resultDeviceNetworkPassword),
                    Pair("DEVICE_RECONFIGURE_NETWORK_EXTRAS", this@RegisterDeviceActivity.justConfigure.toString())
                )
                val intent = Intent(this@RegisterDeviceActivity, AssignDeviceProgressActivity::class.java)
                for ((key, value) in extras) {
                    intent.putExtra(key, value)
                }
                // Its outcome returns to onActivityResult under
                // GET_DEVICE_REGISTRATION_PROGRESS_DATA_REQUEST_CODE.
                startActivityForResult(intent, GET_DEVICE_REGISTRATION_PROGRESS_DATA_REQUEST_CODE)
            } else {
                logger.debug("Location handler - Checking if location permissions are set, not ok.")
                ToastService.toast(context = this@RegisterDeviceActivity, getString(R.string.register_may_not_work))
            }
        }
    }
}
