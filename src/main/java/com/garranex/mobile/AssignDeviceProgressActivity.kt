/*
 * Walks the user through three steps that put a device onto a local Wi-Fi network. In step 1 the
 * phone joins the local network using a typed or picked SSID and password. In step 2 it joins the
 * device's own network and sends the device the local credentials. In step 3 it rejoins the local
 * network, asks the registration service whether the device is there, and saves the network for
 * the house. The Next button drives nextStep, which dispatches on currentStep; each step runs
 * through call, and a success moves goToStep forward. The two credential objects are the state the
 * steps share, and the activity always finishes with the serial number as its result.
 */
package com.garranex.mobile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import android.view.Surface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.garranex.mobile.core.api.models.house.extensions.getDeviceImage
import com.garranex.mobile.core.api.models.house.extensions.toDeviceType
import com.garranex.mobile.core.providers.common.network.interfaces.INetworkService
import com.garranex.mobile.core.providers.common.network.models.LocalNetworkCredentials
import com.garranex.mobile.core.providers.common.network.models.LocalNetworkType
import com.garranex.mobile.core.providers.common.storage.models.HouseNetwork
import com.garranex.mobile.core.services.house.IHouseNetworksService
import com.garranex.mobile.core.services.network.IDeviceRegistrationService
import com.garranex.mobile.core.utils.InputValidators
import com.garranex.mobile.core.utils.toText
import com.garranex.mobile.view.components.TermaActivity
import com.garranex.mobile.view.components.common.hookUiValidatorEvents
import com.garranex.mobile.view.components.common.onCallback
import com.garranex.mobile.view.components.common.services.ToastService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.kodein.di.generic.instance

class AssignDeviceProgressActivity : TermaActivity<AssignDeviceProgressActivity>() {
    lateinit var houseId: String
    private lateinit var deviceSerialNo: String

    override val viewIdentifier = R.layout.activity_assign_device_progress

    override val className = AssignDeviceProgressActivity::class

    private val registrationService: IDeviceRegistrationService by com.garranex.mobile.core.providers.common.container.ServiceProvider.fetch.instance()
    private val houseNetworksService: IHouseNetworksService by com.garranex.mobile.core.providers.common.container.ServiceProvider.fetch.instance()
    private val networksService: INetworkService by com.garranex.mobile.core.providers.common.container.ServiceProvider.fetch.instance()

    private lateinit var connectivityManager: ConnectivityManager

    /**
     * deviceNetworkCredentials keeps the values from the intent for the whole flow, while
     * localNetworkCredentials is overwritten with whatever step 1 actually connected with.
     */
    val deviceNetworkCredentials = LocalNetworkCredentials("", "") // SSID,PASS
    val localNetworkCredentials = LocalNetworkCredentials("", "")  // SSID,PASS

    /**
     * Changed only by goToStep, and nextStep reads it to pick which step the Next button runs.
     */
    private var currentStep = Step.ConnectToLocalNetwork
    private var justConfigure : Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // The house id, serial number, device SSID, local SSID and reconfigure flag must all be
        // present, because !! throws if any is missing; only the two passwords may be null.
        houseId = intent.getStringExtra("HOUSE_ID_EXTRAS")!!
        deviceSerialNo = intent.getStringExtra("DEVICE_SERIAL_NO_EXTRAS")!!
        deviceNetworkCredentials.ssid = intent.getStringExtra("DEVICE_REGISTER_NETWORK")!!
        deviceNetworkCredentials.password = intent.getStringExtra("DEVICE_REGISTER_PASSWORD")
        localNetworkCredentials.ssid = intent.getStringExtra("DEVICE_REGISTER_LOCAL_NETWORK")!!
        localNetworkCredentials.password = intent.getStringExtra("DEVICE_REGISTER__LOCAL_PASSWORD")
        connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // toBoolean gives true only for "true" in any letter case; any other text, such as "yes"
        // or "1", gives false.
        justConfigure = intent.getStringExtra("DEVICE_RECONFIGURE_NETWORK_EXTRAS")!!.toBoolean()

        // Lock orientation
        when (windowManager.defaultDisplay.rotation) {
            // Pins the orientation to the current rotation, so turning the phone does not recreate
            // the activity and reset the in-memory step and credentials.
            Surface.ROTATION_0      -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            Surface.ROTATION_90     -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            Surface.ROTATION_180    -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            Surface.ROTATION_270    -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
        }

        logger.debug("Register with setup(no:${deviceSerialNo}|cfg:${justConfigure})")
        super.onCreate(savedInstanceState)
    }

    /**
     * Prefills step 1 from the incoming local credentials and validates once without a toast, so
     * the Next button's look matches the field. It then opens the network picker over the screen.
     */
    override fun initializeUiComponents() {
        super.initializeUiComponents()

        findViewById<TextView>(R.id.device_register_step_header).text = getString(R.string.register_device_progress_step1_header)
        findViewById<EditText>(R.id.register_progress_step_1_ssid).setText(localNetworkCredentials.ssid)
        findViewById<EditText>(R.id.register_progress_step_1_password).setText(localNetworkCredentials.password)
        // Revalidates on each edit with notify left false, so the user only sees the button
        // change, not a message.
        findViewById<EditText>(R.id.register_progress_step_1_ssid).hookUiValidatorEvents {
            validate()
        }
        findViewById<Button>(R.id.register_progress_step_1_refresh).setOnClickListener {
            getNetworkInfo()
        }
        findViewById<Button>(R.id.register_progress_next).setOnClickListener {
            nextStep()
        }
        validate()
        selectNetwork()
    }

    /**
     * Step 1 offers the networks around (SelectWifiNetworkFragment), with the house's network, if
     * any, as the current one; picking a scanned network asks for its password
     * (TypeWifiPasswordFragment), and both fill the step's fields. Cancel leaves them to be typed.
     */
    private fun selectNetwork() {
        // A house network is only passed when an SSID came in; an empty SSID gives null, so the
        // picker has no current network to show.
        val houseNetwork = localNetworkCredentials.takeIf { it.ssid.isNotEmpty() }?.let { HouseNetwork(houseId, it, it.password) }
        SelectWifiNetworkFragment(houseNetwork).apply {
            onNetworkSelected = { scan ->
                if (scan != null) TypeWifiPasswordFragment(scan.ssid).apply {
                    onPasswordEntered = { password ->
                        findViewById<EditText>(R.id.register_progress_step_1_ssid).setText(scan.ssid)
                        findViewById<EditText>(R.id.register_progress_step_1_password).setText(password)
                    }
                    show(this@AssignDeviceProgressActivity.supportFragmentManager, className.simpleName)
                }
            }
            show(this@AssignDeviceProgressActivity.supportFragmentManager, className.simpleName)
        }
    }

    /**
     * Accepts an SSID of 1 to 100 characters; an empty field fails. Only the button's background
     * changes, and it stays clickable, so nextStep calls this again with notify true to block and
     * report.
     */
    private fun validate(notify: Boolean = false): Boolean {
        val field = findViewById<EditText>(R.id.register_progress_step_1_ssid)
        val valid = InputValidators.requiredLength(this, field.toText(), R.string.register_device_progress_info_section_ssid_label, 1, 100, notify)
        findViewById<Button>(R.id.register_progress_next).background =
            ContextCompat.getDrawable(
                this,
                if (valid) R.drawable.primary_color_rounded_shape_ripple
                else R.drawable.primary_disabled_color_rounded_shape_ripple
            )
        return valid
    }

    /**
     * Reads the current network off the main thread, then writes it into the SSID field back on
     * the launch's context. A null result becomes an empty field.
     */
    private fun getNetworkInfo() {
        launch {
            coroutineScope {
                var currNetwork : String? = null

                withContext(Dispatchers.IO) {
                    currNetwork = houseNetworksService.getCurrent()
                }

                findViewById<EditText>(R.id.register_progress_step_1_ssid).setText(currNetwork ?: "")
            }
        }
    }

    private fun connectToLocalNetwork() {
        // The !! only guards a null Editable; empty text passes through, so nextStep's validation
        // is what keeps the SSID non-empty.
        val serviceNetwork = findViewById<EditText>(R.id.register_progress_step_1_ssid).text?.toString()!!
        val servicePassword = findViewById<EditText>(R.id.register_progress_step_1_password).text?.toString()!!

        // Only a successful connection copies the typed values into localNetworkCredentials, which
        // steps 2 and 3 depend on. On failure the flow stays on step 1 and shows a toast.
        call(
            serviceNetwork,
            servicePassword,
            LocalNetworkType.Local,
            onFailed = {
                ToastService.toast(
                    this,
                    getString( R.string.device_wifi_settings_failed_update),
                )
            },
            onSuccess = {
                localNetworkCredentials.ssid = serviceNetwork
                localNetworkCredentials.password = servicePassword

                goToStep(Step.ConnectToDeviceNetwork)
            }
        )
    }

    private fun checkDeviceConfiguration() {
        val validateNetworkSsid = localNetworkCredentials.ssid
        // Step 3 is only reached after step 1 succeeded, and that step stored a non-null password,
        // so this !! holds in the normal flow.
        val validateNetworkPassword = localNetworkCredentials.password!!

        call(
            validateNetworkSsid,
            validateNetworkPassword,
            LocalNetworkType.Local,
            onFailed = {
                ToastService.toast(
                    this,
                    getString( R.string.device_wifi_settings_failed_update),
                )
            },
            onCompleted = {
                onExit(true)
            },
            onSuccess = {
                withContext(Dispatchers.IO) {
                    // Uses the Network object that connect handed to onSuccess. A false result
                    // throws before the house network is saved.
                    val isConnectedToDevice = registrationService.isDeviceConnected(deviceNetworkCredentials.ssid, it)

                    if (!isConnectedToDevice) {
                        throw Exception(getString( R.string.device_wifi_settings_failed_update))
                    }

                    // The network is stored for the house only after the device has been
                    // confirmed.
                    houseNetworksService.add(houseId, localNetworkCredentials)
                }
            }
        )
    }

    private fun connectToDeviceNetwork() {
        // The !! throws if the intent gave no device password.
        val deviceNetworkSsid = deviceNetworkCredentials.ssid!!
        // Passwords shorter than 8 are left-padded with zeros; for example "1234" becomes
        // "00001234", and "abcdefgh" stays as it is.
        val deviceNetworkPassword = deviceNetworkCredentials.password!!.padStart(8, '0')

        call(
            deviceNetworkSsid,
            deviceNetworkPassword,
            LocalNetworkType.Device,
            onFailed = {
               ToastService.toast(
                   this,
                   getString( R.string.device_wifi_settings_failed_update),
               )
            },
            onCompleted = {
                goToStep(Step.CheckDeviceConfiguration)
            },
            onSuccess = {
                val sended = withContext(Dispatchers.IO) {
                    // Sends the local credentials that step 1 stored, not the raw intent values. A
                    // false result throws, so onCompleted is skipped if the exception propagates
                    // out of connect.
                    registrationService.sendConfiguration(deviceNetworkCredentials.ssid, localNetworkCredentials)
                }
                if (!sended) {
                    throw Exception(getString( R.string.device_wifi_settings_failed_update))
                }
            }
        )
    }

    /**
     * Shared runner for all three steps. It launches a coroutine and, inside onCallback with the
     * progress overlay, asks networksService to connect with the given credentials and type,
     * passing 30 and handing onSuccess over to receive the resulting Network. onCompleted follows
     * only if connect returns normally, and any Throwable caught here goes to onFailed instead.
     */
    private fun call(
        ssid: String,
        password: String,
        networkType: LocalNetworkType,
        onFailed: (Throwable) -> Unit,
        onCompleted: suspend () -> Unit = {},
        onSuccess: suspend (Network?) -> Unit
    ) {
        launch {
            try {
                onCallback(findViewById<FrameLayout>(R.id.progress_overlay)) {
                    networksService.connect(
                        LocalNetworkCredentials(ssid, password),
                        networkType,
                        30,
                        onSuccess
                    )

                    onCompleted.invoke()
                }
            } catch(exception: Throwable) {
                onFailed.invoke(exception)
            }
        }
    }

    /**
     * currentStep is set at once on the calling thread, while the view changes are posted with
     * runOnUiThread because coroutine callbacks call this. Each branch fills only its own step
     * circle, so earlier circles stay filled and show progress.
     */
    private fun goToStep(step: Step) {
        currentStep = step
        runOnUiThread {
            if (currentStep == Step.ConnectToLocalNetwork) {
                findViewById<TextView>(R.id.register_progress_step_1_state).background =
                    getDrawable(R.drawable.step_circle_filled)
                findViewById<TextView>(R.id.register_progress_step_1_state).setTextColor(Color.WHITE)
                findViewById<LinearLayout>(R.id.register_progress_step_1).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.register_progress_step_2).visibility = View.INVISIBLE
                findViewById<LinearLayout>(R.id.register_progress_step_3).visibility = View.INVISIBLE
                findViewById<Button>(R.id.register_progress_step_1_refresh).visibility = View.VISIBLE

                findViewById<TextView>(R.id.device_register_step_header).text = getString(R.string.register_device_progress_step1_header)

            } else if (currentStep == Step.ConnectToDeviceNetwork) {
                // The device picture is derived from the serial number's device type.
                findViewById<ImageView>(R.id.imageView16).setImageResource(
                    deviceSerialNo.toDeviceType().getDeviceImage()
                )

                findViewById<TextView>(R.id.register_progress_step_2_state).background =
                    getDrawable(R.drawable.step_circle_filled)
                findViewById<TextView>(R.id.register_progress_step_2_state).setTextColor(Color.WHITE)
                findViewById<LinearLayout>(R.id.register_progress_step_1).visibility = View.INVISIBLE
                findViewById<LinearLayout>(R.id.register_progress_step_2).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.register_progress_step_3).visibility = View.INVISIBLE


                findViewById<TextView>(R.id.register_progress_step_2_ssid).text = deviceNetworkCredentials.ssid
                // Shows the password as it came in, without the zero padding that
                // connectToDeviceNetwork applies.
                findViewById<TextView>(R.id.register_progress_step_2_password).text = deviceNetworkCredentials.password
                findViewById<Button>(R.id.register_progress_step_1_refresh).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.device_register_step_header).text = getString(R.string.register_device_progress_step2_header)

            } else if (currentStep == Step.CheckDeviceConfiguration) {
                findViewById<TextView>(R.id.register_progress_step_3_state).background =
                    getDrawable(R.drawable.step_circle_filled)
                findViewById<TextView>(R.id.register_progress_step_3_state).setTextColor(Color.WHITE)
                findViewById<LinearLayout>(R.id.register_progress_step_1).visibility = View.INVISIBLE
                findViewById<LinearLayout>(R.id.register_progress_step_2).visibility = View.INVISIBLE
                findViewById<LinearLayout>(R.id.register_progress_step_3).visibility = View.VISIBLE

                findViewById<TextView>(R.id.register_progress_step_3_ssid).text = localNetworkCredentials.ssid
                findViewById<TextView>(R.id.register_progress_step_3_password).text = localNetworkCredentials.password
                findViewById<Button>(R.id.register_progress_step_1_refresh).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.device_register_step_header).text = getString(R.string.register_device_progress_step3_header)
            }
        }
    }

    private fun nextStep() {
        // Only step 1 is gated by validation. Steps 2 and 3 start their connection on every tap.
        if (currentStep == Step.ConnectToLocalNetwork && validate(true)) {
            connectToLocalNetwork()
        } else if (currentStep == Step.ConnectToDeviceNetwork) {
            connectToDeviceNetwork()
        } else if (currentStep == Step.CheckDeviceConfiguration) {
            checkDeviceConfiguration()
        }
    }

    /**
     * Back does not return to an earlier step; it ends the flow with a cancelled result.
     */
    override fun onBackPressed() {
        logger.debug("Back pressed detected - ignoring")

        launch {
            onExit(false)
        }
    }

    /**
     * Both outcomes return the serial number under TYPED_SERIAL_NUMBER. The posting keeps
     * setResult and finish on the UI thread when this is called from a coroutine.
     */
    private fun onExit(success: Boolean) {
        runOnUiThread {
            val intent = Intent()
            intent.putExtra("TYPED_SERIAL_NUMBER", deviceSerialNo)
            setResult(if (success) Activity.RESULT_OK else Activity.RESULT_CANCELED, intent)
            finish()
        }
    }
}
