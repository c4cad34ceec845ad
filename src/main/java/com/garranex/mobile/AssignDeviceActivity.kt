/*
 * Lets the user name a newly found device, place it in a zone, optionally set its heating power
 * and optionally group it with a partner device, then registers it with the house service. The
 * house id and device serial come from the starting intent in onCreate and are read before the
 * base onCreate runs. Zone choice comes back through onActivityResult, which stores
 * selectedZoneName and decides whether the pairing controls appear. The next button validates
 * input, sends the attach request and then the grouping request, and restarts at MainActivity,
 * while zoneAttachedSuccessfully keeps a second tap from attaching twice.
 */
package com.garranex.mobile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.AttachHouseZoneDeviceRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.GroupingAction
import com.garranex.mobile.core.api.models.house.DeviceTypes
import com.garranex.mobile.core.api.models.house.extensions.canBeGrouped
import com.garranex.mobile.core.api.models.house.extensions.findDevice
import com.garranex.mobile.core.api.models.house.extensions.getDeviceImage
import com.garranex.mobile.core.api.models.house.extensions.isHeatingDevice
import com.garranex.mobile.core.api.models.house.extensions.toDeviceType
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.utils.InputValidators
import com.garranex.mobile.core.utils.toText
import com.garranex.mobile.core.validators.IValidator
import com.garranex.mobile.fragments.devices.details.SetHeatingPowerFragment
import com.garranex.mobile.fragments.pairDevices.PairDevicesFragment
import com.garranex.mobile.view.components.TermaActivity
import com.garranex.mobile.view.components.common.hookUiValidatorEvents
import com.garranex.mobile.view.components.common.onCallback
import com.garranex.mobile.view.components.common.services.ToastService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.kodein.di.Instance
import org.kodein.di.erasedComp1
import kotlin.reflect.KClass

class AssignDeviceActivity : TermaActivity<AssignDeviceActivity>() {

    private lateinit var houseId: String
    /**
     * Stays empty until a zone screen returns a result; the next button checks the zone label
     * text, not this field, before sending.
     */
    private var selectedZoneName: String = ""
    /**
     * Serial of the partner chosen in PairDevicesFragment; when non-null it is grouped with this
     * device after attaching.
     */
    private var selectedDevice: String? = null
    /**
     * Set only after the attach request succeeds, so a later tap of the next button skips
     * re-attaching and only repeats grouping.
     */
    private var zoneAttachedSuccessfully: Boolean = false
    /**
     * Watts chosen in SetHeatingPowerFragment; stays null unless the user saves a value, and is
     * passed unchanged into the attach request.
     */
    private var heatingPowerCapabilities: Int? = null

    private lateinit var deviceSerialNo: String

    /**
     * Resolved lazily from the Kodein container; erasedComp1 builds the generic type token so the
     * IValidator bound for this request type is found.
     */
    private val validator: IValidator<AttachHouseZoneDeviceRequest> by ServiceProvider.fetch.Instance(
        erasedComp1<IValidator<AttachHouseZoneDeviceRequest>, AttachHouseZoneDeviceRequest>()
    )

    override val viewIdentifier: Int
        get() = R.layout.activity_assign_device

    override val className: KClass<AssignDeviceActivity>
        get() = AssignDeviceActivity::class

    /**
     * Both codes are accepted alike in onActivityResult, so either zone screen can supply the zone
     * name.
     */
    companion object RequestCodes {
        const val SELECT_ZONE_REQUEST: Int = 10
        const val CREATE_ZONE_REQUEST: Int = 11
    }

    override fun initializeUiComponents() {
        super.initializeUiComponents()
        // The device type comes from the serial alone; it picks the image, the name hint and
        // whether heating power is shown.
        val deviceType = deviceSerialNo.toDeviceType()
        findViewById<ImageView>(R.id.device_image).setImageResource(deviceType.getDeviceImage())

        setupHints(deviceType)

        // Pairing controls start hidden and are shown only after a zone is chosen and pair
        // candidates exist in it.
        findViewById<TextView>(R.id.assign_device_pair_device_label).visibility = View.GONE
        findViewById<FrameLayout>(R.id.assign_device_pair_button_wrapper).visibility = View.GONE

        findViewById<Button>(R.id.assign_device_pair_button).setOnClickListener {
            // The fragment gets the current zone label and the previous partner so it can
            // preselect it; its callback overwrites selectedDevice.
            PairDevicesFragment(deviceSerialNo, findViewById<TextView>(R.id.assign_device_select_zone).toText(), selectedDevice).apply {
                this.onDevicesSelected = {
                    this@AssignDeviceActivity.selectedDevice = it
                }
                show(this@AssignDeviceActivity.supportFragmentManager, className.simpleName)
            }
        }

        findViewById<FloatingActionButton>(R.id.assign_device_add_zone_button).setOnClickListener {
            this.createExtras().let {
                val intent = Intent(this, CreateZoneActivity::class.java)
                it.forEach { p -> intent.putExtra(p.key, p.value) }
                startActivityForResult(intent, CREATE_ZONE_REQUEST)
            }
        }

        // The length filter caps typing at 30, matching the upper bound of the 3 to 30 check
        // below; the live check passes notify = false so no message pops up while typing.
        findViewById<EditText>(R.id.assign_device_name).filters = arrayOf(InputFilter.LengthFilter(30))
        findViewById<EditText>(R.id.assign_device_name).hookUiValidatorEvents {
            InputValidators.requiredLength(this, findViewById<EditText>(R.id.assign_device_name).toText(), R.string.validation_error_device_name_missing, 3, 30, notify = false)
        }

        findViewById<Button>(R.id.assign_device_next_button).setOnClickListener {
            // The label text is what onActivityResult sets to the zone name, so nothing is sent
            // until a zone has been picked.
            if (!InputValidators.required(this, findViewById<TextView>(R.id.assign_device_select_zone).toText(), R.string.my_house_zone, notify = true)) {
                return@setOnClickListener
            }

            if (!InputValidators.requiredLength(this, findViewById<EditText>(R.id.assign_device_name).toText(), R.string.validation_error_device_name_missing, 3, 30, notify = true)) {
                return@setOnClickListener
            }

            launch {
                val layout = findViewById<FrameLayout>(R.id.progress_overlay)
                layout.onCallback {
                    // When an earlier tap already attached the device, attaching again is skipped
                    // and only grouping is repeated before leaving.
                    if (zoneAttachedSuccessfully) {
                        // The device is already attached; only the grouping request is repeated.
                        if (selectedDevice != null) {
                            this@AssignDeviceActivity.sendGroupDevicesRequest()
                        }

                        withContext(Dispatchers.Main) {
                            goToMainActivity()
                        }
                        return@onCallback
                    }

                    // Navigation happens only when attach returns true; a failed validation leaves
                    // the user on this screen to correct input.
                    if (sendAttachHouseZoneDeviceRequest()) {
                        withContext(Dispatchers.Main) {
                            goToMainActivity()
                        }
                    }
                }
            }
        }

        findViewById<TextView>(R.id.assign_device_select_zone).setOnClickListener {
            launch {
                val layout = findViewById<FrameLayout>(R.id.progress_overlay)
                // The result tells whether the current house has any zone; with none, the user
                // goes straight to zone creation instead of an empty picker.
                val zones = layout.onCallback {
                    val house = GarraNexClient.houseService.getCurrentHouse()
                    return@onCallback house != null && house.zones.any()
                }

                withContext(Dispatchers.Main) {
                    this@AssignDeviceActivity.createExtras().let {
                        if (zones) {
                            val intent = Intent(this@AssignDeviceActivity, SelectZoneActivity::class.java)
                            it.forEach { p -> intent.putExtra(p.key, p.value) }
                            startActivityForResult(intent, SELECT_ZONE_REQUEST)
                        } else {
                            val intent = Intent(this@AssignDeviceActivity, CreateZoneActivity::class.java)
                            it.forEach { p -> intent.putExtra(p.key, p.value) }
                            startActivityForResult(intent, CREATE_ZONE_REQUEST)
                        }
                    }
                }
            }
        }

        // Heating power controls are shown only for heating device types.
        val isElectric = deviceSerialNo.toDeviceType().isHeatingDevice()
        findViewById<TextView>(R.id.heating_power).visibility = if (isElectric) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.heating_power_value).visibility = if (isElectric) View.VISIBLE else View.GONE

        if (isElectric) {
            findViewById<TextView>(R.id.heating_power_value).setOnClickListener {
                val deviceType = deviceSerialNo.toDeviceType()
                SetHeatingPowerFragment(null, deviceType).apply {
                    this.onSave = {
                        this@AssignDeviceActivity.heatingPowerCapabilities = it
                        findViewById<TextView>(R.id.heating_power_value).text = "$it W"
                    }
                    this.show(this@AssignDeviceActivity.supportFragmentManager, className.qualifiedName)
                }
            }
        }
    }

    private fun goToMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back from the main screen cannot
        // return into this flow.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

    /**
     * Both zone screens receive the house id under the same key that onCreate reads from this
     * activity's own intent.
     */
    fun createExtras() = mapOf("HOUSE_ID_EXTRAS" to houseId)

    private suspend fun sendAttachHouseZoneDeviceRequest(): Boolean {
        // Built from the current screen state; heating power may still be null here, for example
        // for a non-heating device.
        val request = AttachHouseZoneDeviceRequest(houseId, selectedZoneName, findViewById<EditText>(R.id.assign_device_name).toText(), this@AssignDeviceActivity.heatingPowerCapabilities, deviceSerialNo)
        if (!validator.validate(this, request)) {
            return false
        }

        val house = GarraNexClient.houseService.addHouseDevice(request, null)
        // Only a device found in the chosen zone and of a heating type gets the local power
        // setting; otherwise zone is null and that step is skipped.
        val zone = house.findDevice(selectedZoneName, deviceSerialNo)
            ?.takeIf { it.type.isHeatingDevice() }

        if (zone !== null) {
            GarraNexClient.deviceService.control.common.powerCapabilitiesLocally(house!!, zone, selectedZoneName, this.heatingPowerCapabilities!!)
        }

        withContext(Dispatchers.Main) {
            ToastService.toast(this@AssignDeviceActivity, getString(R.string.assign_device_success))
        }

        // The flag is set before grouping, so if grouping throws, the next tap skips attaching and
        // only retries grouping.
        zoneAttachedSuccessfully = true
        if (selectedDevice != null) {
            sendGroupDevicesRequest()
        }

        return true
    }

    private suspend fun sendGroupDevicesRequest() {
        // The grouping list holds the partner first, then this device, e.g. [partnerSerial,
        // deviceSerialNo].
        val movingMac = listOf(selectedDevice!!).plus(this.deviceSerialNo)
        GarraNexClient.houseService.groupHouseZoneDevices(houseId, movingMac, GroupingAction.Attach)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both extras are read before super.onCreate so they are set before the base class runs; a
        // missing extra throws here.
        houseId = intent.getStringExtra("HOUSE_ID_EXTRAS")!!
        deviceSerialNo = intent.getStringExtra("DEVICE_SERIAL_NO_EXTRAS")!!
        super.onCreate(savedInstanceState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results from both zone screens are handled the same way; cancelled results are ignored
        // and keep the previous zone.
        if (listOf(SELECT_ZONE_REQUEST, CREATE_ZONE_REQUEST).contains(requestCode) && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                selectedZoneName = data.getStringExtra("SELECTED_ZONE_NAME_EXTRAS")!!

                runOnUiThread {
                    findViewById<TextView>(R.id.assign_device_select_zone)
                        .text = selectedZoneName

                    // Types that cannot be grouped leave the pairing controls hidden after the
                    // zone label is updated.
                    if (!deviceSerialNo.toDeviceType().canBeGrouped()) {
                        return@runOnUiThread
                    }

                    launch {
                        withContext(Dispatchers.IO) {
                            val house = withContext(Dispatchers.IO) { GarraNexClient.houseService.getCurrentHouse() }
                            // Candidates are looked up for the newly chosen zone, so switching
                            // zones can show or hide the pairing controls again.
                            val pairCandidates = PairDevicesFragment.Tools.get2Pair(deviceSerialNo, house!!, selectedZoneName)
                            val hasCandidates = pairCandidates.any()
                            // View changes are posted back to the main thread from the IO context.
                            runOnUiThread {
                                findViewById<TextView>(R.id.assign_device_pair_device_label).visibility = if (hasCandidates) View.VISIBLE else View.GONE
                                findViewById<FrameLayout>(R.id.assign_device_pair_button_wrapper).visibility = if (!hasCandidates) View.GONE else View.VISIBLE
                            }
                        }
                    }
                }
            }
        }
    }

    private fun setupHints(type: DeviceTypes) {
        // Maps the device type to a readable name for the hint; types not listed map to 0.
        val deviceTypeResId = when (type) {
            DeviceTypes.Heater -> R.string.device_type_heater
            DeviceTypes.HeatThermostaticHeader -> R.string.device_type_th_heater
            DeviceTypes.TemperatureSensor -> R.string.device_type_temp_sensor
            DeviceTypes.WindowSensor -> R.string.device_type_win_sensor
            DeviceTypes.HeaterBuiltIn -> R.string.device_type_heater_build_in
            else -> 0
        }

        // The "{0}" placeholder in the hint text is replaced by the type name chosen above.
        findViewById<EditText>(R.id.assign_device_name).hint = getString(R.string.assign_device_name_hint).replace("{0}", getString(deviceTypeResId))
    }
}
