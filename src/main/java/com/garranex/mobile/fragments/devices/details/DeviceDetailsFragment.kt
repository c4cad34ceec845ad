/*
 * Shows one device's details screen and turns its buttons and switches into device commands and
 * dialogs. The device comes from an activity-scoped DevicesViewModel, and the house and
 * notifications come from stateViewModel. Each time the screen becomes visible, it fills the
 * header, readings and power button, binds the click handlers, and starts coroutines that refresh
 * the connection type, pending commands and notifications. Commands go through
 * handleDeviceCommand, which refreshes the device only when the dispatch result asks for it.
 * Returning from the zone picker sets a flag so the next visibility pass skips the async reloads
 * and sends a zone-attach request instead.
 */
package com.garranex.mobile.fragments.devices.details

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.suke.widget.SwitchButton
import com.garranex.mobile.MainActivity
import com.garranex.mobile.R
import com.garranex.mobile.SelectZoneActivity
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.client.device.control.DispatchResult
import com.garranex.mobile.core.api.client.device.control.handleDeviceCommand
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.AttachHouseZoneDeviceRequest
import com.garranex.mobile.core.api.models.house.DeviceTypes
import com.garranex.mobile.core.api.models.house.extensions.*
import com.garranex.mobile.core.api.models.house.notifications.NotificationAggregate
import com.garranex.mobile.core.api.models.house.notifications.distinctCountString
import com.garranex.mobile.core.api.models.telemetry.TelemetryConstants
import com.garranex.mobile.core.providers.common.configuration.models.ConfigurationOption
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.extensions.DateTime
import com.garranex.mobile.core.services.issues.IReporterService
import com.garranex.mobile.fragments.PromptDialogFragment
import com.garranex.mobile.fragments.devices.DeviceData
import com.garranex.mobile.fragments.devices.DevicesViewModel
import com.garranex.mobile.fragments.houses.notificationsDialogs.NotificationsDialogFragmentForDevice
import com.garranex.mobile.fragments.schedules.edit.ScheduleEditNameDialog
import com.garranex.mobile.fragments.schedules.edit.ScheduleEditNameDialogType
import com.garranex.mobile.view.components.TermaFragment
import com.garranex.mobile.view.components.TooltipHelper
import com.garranex.mobile.view.components.common.onCallback

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.kodein.di.generic.instance

class DeviceDetailsFragment : TermaFragment<DeviceDetailsFragment>() {
    override val viewIdentifier: Int = R.layout.fragment_device_details
    override val className = DeviceDetailsFragment::class
    override val navigationId: Int = R.id.devicesFragment

    /**
     * Scoped to the host activity, so this fragment reads the same instance and the same
     * currentDevice as the other fragments of that activity.
     */
    internal val devicesViewModel: DevicesViewModel by lazy {
        ViewModelProviders.of(requireActivity()).get(DevicesViewModel::class.java)
    }
    /**
     * Looked up in the activity's layout, not the fragment's, on first use; the fragment must be
     * attached to an activity by then.
     */
    internal val progressOverlay: View by lazy { activity!!.findViewById<View>(R.id.progress_overlay) }
    internal val reporterService: IReporterService by ServiceProvider.fetch.instance()
    /**
     * Set by onActivityResult and read and cleared by onVisibleToUser, so only the visibility pass
     * right after an activity result skips the async reloads.
     */
    private var isLoadFromResult: Boolean = false
    /**
     * Read once at construction from the configuration text; toLong throws NumberFormatException
     * if the configured value is not a whole number.
     */
    internal val telemetryExpiration: Long = configurationProvider
        .getConfiguration(ConfigurationOption.APP_DEVICE_EXPIRATION_TIME.name).toString().toLong()


    /**
     * Filters the house-wide aggregate down to the current device and shows the distinct count on
     * the badge, or hides the badge when nothing matches. It relies on currentDevice being
     * non-null, which onVisibleToUser checks before registering it.
     */
    private val notificationsObserver = Observer<NotificationAggregate> { notificationsAggregate ->
        val notifications = notificationsAggregate.forDevice(devicesViewModel.currentDevice!!.device.deviceIdentifier)
        if (notifications.isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.device_notifications_number_badge).text = notifications.distinctCountString
            requireView().findViewById<TextView>(R.id.device_notifications_number_badge).visibility = View.VISIBLE

        } else {
            requireView().findViewById<TextView>(R.id.device_notifications_number_badge).visibility = View.GONE
        }
    }

    /**
     * Runs on every visibility change. The observer is registered first so the badge follows live
     * notification changes. The three async loads run only when not returning from an activity
     * result. The synchronous UI fill and the listener binding always run.
     */
    override fun onVisibleToUser() {
        if (devicesViewModel.currentDevice != null && stateViewModel.currentHouse.value != null) {
            // Tied to this fragment's lifecycle and removed again in onPause; LiveData ignores a
            // second registration of the same observer with the same owner.
            stateViewModel.notifications.observe(this, notificationsObserver)

            logger.debug("Pulling device state")
            val deviceData = devicesViewModel.currentDevice!!

            if (!isLoadFromResult) {
                setConnectionType(deviceData)
                setPendingCommands(deviceData)
                loadNotifications(deviceData)
            } else {
                logger.debug("Pulling device state, skipped load from result.")
            }

            // The UI is rebuilt from the snapshot taken above, even when the async loads were
            // skipped.
            setDeviceData(deviceData)
            bindOnClickListeners(deviceData)
            // Cleared here so the next time the screen becomes visible does a full reload.
            isLoadFromResult = false
        } else {
            logger.debug("Failed to create view, going to main")
            // Without a selected device or a current house there is nothing to show, so the app
            // restarts MainActivity in a cleared task.
            startActivity(Intent(requireContext(), MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            })
        }
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onVisibleToUser so a paused screen no longer updates the
        // badge.
        stateViewModel.notifications.removeObserver(notificationsObserver)
    }

    /**
     * Header, readings and then the power button. The connection-type refresh lambda also calls
     * this to repaint after its lookup.
     */
    internal fun setDeviceData(deviceData: DeviceData) {
        logger.debug("Setting device data")
        setHeaderData(deviceData)
        setReadingsData(deviceData)
        setPowerButton(deviceData)
    }

    /**
     * Most handlers capture the deviceData snapshot passed in. The notification, rename and
     * change-zone handlers instead read devicesViewModel.currentDevice when clicked, so they see
     * any device that was updated after binding.
     */
    private fun bindOnClickListeners(deviceData: DeviceData) {
        requireView().findViewById<TextView>(R.id.back_button).setOnClickListener { fragmentManager?.popBackStack() }

        // Reads house, notifications and device at click time. If any is missing, or the device
        // has no notifications, it shows the tooltip anchored to the given view instead of the
        // dialog.
        val onNotificationClick: (View) -> Unit = { anchorView ->
            val noNotifications = ShowNoNotificationsTooltip(this, anchorView)
            val notificationsAggregate = stateViewModel.notifications.value
            val house = stateViewModel.currentHouse.value
            val deviceData = devicesViewModel.currentDevice
            if (notificationsAggregate == null || house == null || deviceData == null) {
                noNotifications()
            } else {
                val notifications = notificationsAggregate.forDevice(deviceData.device.deviceIdentifier)
                if (notifications.isNotEmpty()) {
                    NotificationsDialogFragmentForDevice(
                        house.identifier,
                        notifications,
                        deviceData.device.deviceIdentifier
                    )
                        .show(childFragmentManager, className.qualifiedName)
                } else {
                    noNotifications()
                }
            }
        }
        requireView().findViewById<ConstraintLayout>(R.id.notification_container)
            .setOnClickListener {
                // The tooltip is anchored to the ring image rather than the tapped container.
                val notificationNumberReceiver = requireView().findViewById<ImageView>(R.id.device_notifications_ring)
                onNotificationClick(notificationNumberReceiver)
            }

        // The dialog is filled with the current device name read at click time. The save callback
        // gets the bound snapshot and the dialog itself.
        val handleNameChange = {
            val currentDevice = devicesViewModel.currentDevice!!
            val dialog = ScheduleEditNameDialog(
                currentDevice.device.name,
                3,
                30,
                ScheduleEditNameDialogType.UpdateDeviceName
            )
            dialog.onSave = HandleNameChangeCallback(this, deviceData, dialog)
            dialog.show(childFragmentManager, className.qualifiedName)
        }

        // Tapping the name, the zone label or the image opens the same rename dialog.
        requireView().findViewById<TextView>(R.id.device_name).setOnClickListener { handleNameChange() }
        requireView().findViewById<TextView>(R.id.zone_name).setOnClickListener { handleNameChange() }
        requireView().findViewById<ImageView>(R.id.device_image).setOnClickListener { handleNameChange() }


        // Sensors get no standby handler; setPowerButton hides that button for them.
        if (!deviceData.device.isSensor()) {
            requireView().findViewById<View>(R.id.standby_button).setOnClickListener {
                uiScope.launch {
                    // Runs on uiScope, so the toggle and its overlay outlive this click handler
                    // but stay bound to that scope.
                    PowerToggleWithOverlay(this@DeviceDetailsFragment, deviceData).run()
                }
            }
        }

        if (!deviceData.device.canChangeParentalControlMode()) {
            requireView().findViewById<View>(R.id.parental_control_layout).visibility = View.GONE
        }

        // The coefficient dialog is filled with the telemetry value converted by
        // TelemetryConstants.fromHeatingCoefficient; missing telemetry passes null to that
        // conversion.
        if (deviceData.device.isHeatingDevice()) {
            requireView().findViewById<View>(R.id.heating_coefficient_button).setOnClickListener {
                val dialog = SetHeatingCoefficientFragment(
                    TelemetryConstants.fromHeatingCoefficient(deviceData.telemetry?.heatingCoefficient)
                )
                dialog.onSave = HeatingCoefficientClick(this, deviceData)
                dialog.show(childFragmentManager, className.qualifiedName)
            }
        } else {
            // Devices that are not heating devices hide both the dryer row and the coefficient
            // row.
            requireView().findViewById<View>(R.id.dryer_mode_layout).visibility = View.GONE
            requireView().findViewById<View>(R.id.heating_coefficient_button).visibility = View.GONE
        }


        requireView().findViewById<View>(R.id.calibration_button).setOnClickListener {
            // Calibration runs only after the user confirms the prompt, through CalibrateClick.
            val dialog = PromptDialogFragment.createForConfirm(
                getString(R.string.device_calibration_confirm_prompt_text),
                getString(R.string.device_calibration_confirm_prompt_title),
                requireContext(),
                R.string.device_calibration_confirm_prompt_ack
            )
            dialog.setOnActionButtonClicked(CalibrateClick(this, deviceData))
            dialog.show(childFragmentManager,className.qualifiedName)
        }
        // Visible only for the HeatThermostaticHeader type, so other types cannot reach the
        // handler bound above.
        requireView().findViewById<View>(R.id.calibration_button).visibility =
            if (deviceData.device.type == DeviceTypes.HeatThermostaticHeader) View.VISIBLE else View.GONE

        requireView().findViewById<View>(R.id.delete_device).setOnClickListener {
            // Non-sensors get an extra notice placed before the standard delete text, joined by a
            // single space. Sensors get only the standard text with the device name.
            val message =
                if (deviceData.device.type.isSensor()) {
                    getString(R.string.device_delete_prompt_text, deviceData.device.name)
                } else {
                    getString(R.string.remove_device_turened_off) +
                            " " +
                            getString(R.string.device_delete_prompt_text, deviceData.device.name)
                }
            val dialog = PromptDialogFragment.createForDelete(
                message,
                getString(R.string.device_delete_prompt_title),
                requireContext()
            )
            dialog.setOnActionButtonClicked(DeviceDeleteClick(this, deviceData))
            dialog.show(childFragmentManager, className.qualifiedName)
        }

        // Only a master user sees the delete action.
        requireView().findViewById<View>(R.id.delete_device).visibility =
            if (stateViewModel.isCurrentUserMaster()) View.VISIBLE else View.GONE

        requireView().findViewById<View>(R.id.report_issue_button).setOnClickListener {
            val dialog = ReportIssueFragment()
            // The dialog is passed along with the entered text so onReportIssueText can act on the
            // dialog.
            dialog.onSave = { onReportIssueText(it, dialog) }
            dialog.show(childFragmentManager,className.qualifiedName)
        }

        requireView().findViewById<ConstraintLayout>(R.id.device_details_wifi_settings_button).setOnClickListener {
            uiScope.launch {
                startRegisterDevice()
            }
        }

        requireView().findViewById<View>(R.id.change_zone).visibility =
            if (stateViewModel.isCurrentUserMaster()) View.VISIBLE else View.GONE

        // A paired device, one with a groupId, first shows a confirmation, and openSelectZone runs
        // on acknowledgement. An unpaired device opens SelectZoneActivity directly with the house
        // id and current zone name extras. The result comes back to onActivityResult under
        // SELECT_ZONE_REQUEST.
        requireView().findViewById<ConstraintLayout>(R.id.change_zone).setOnClickListener {
            val currentDevice = devicesViewModel.currentDevice!!
            if (currentDevice.device.groupId != null) {
                val message = getString(R.string.change_zone_paired_devices_text)
                val title = getString(R.string.change_zone_paired_devices_title)
                val context = requireContext()
                val dialog = PromptDialogFragment.createForChangeZone(
                    message,
                    title,
                    context,
                    R.string.change_zone_paired_devices_ack
                )
                dialog.setOnActionButtonClicked { openSelectZone() }
                dialog.show(childFragmentManager,className.qualifiedName)
            } else {
                val activityIntent = Intent(context, SelectZoneActivity::class.java).apply {
                    putExtra("HOUSE_ID_EXTRAS", stateViewModel.currentHouse.value!!.identifier)
                    putExtra("ZONE_NAME_EXTRAS", devicesViewModel.currentDevice!!.zone.name)
                }

                startActivityForResult(activityIntent, SELECT_ZONE_REQUEST)
            }
        }

        requireView().findViewById<View>(R.id.heating_power_capabilities).setOnClickListener {
            val dialog =
                SetHeatingPowerFragment(deviceData.device.heatingPowerCapabilities?.toInt(), deviceData.device.type)
            dialog.onSave = ListItemClickHandler(this, deviceData)
            dialog.show(childFragmentManager, className.qualifiedName)
        }

        requireView().findViewById<View>(R.id.update_device).setOnClickListener {
           uiScope.launch {
               // The handler is invoked with the launched coroutine's scope as its argument.
               FirmwareUpdateHandler(this@DeviceDetailsFragment, deviceData)(this)
           }
        }
    }

    /**
     * Lets the DispatchResult extension handle the outcome with a context and report whether the
     * device needs refreshing. Only in that case is refreshDeviceAfterCommand run on the main
     * dispatcher. The return value tells whether that refresh happened.
     */
    suspend fun handleDeviceCommand(result: DispatchResult): Boolean {
        val needsResponseRefresh = result.handleDeviceCommand(requireContext())
        if (!needsResponseRefresh) return false
        withContext(Dispatchers.Main) {
            refreshDeviceAfterCommand(this@DeviceDetailsFragment, result)
        }
        return true;
    }

    /**
     * The label offers the opposite of the current state. isEnabled 1 shows the turn-off icon and
     * text, while 0, any other value, or missing telemetry shows turn-on.
     */
    internal fun setPowerButton(deviceData: DeviceData) {
        if (!deviceData.device.isSensor()) {
            when (deviceData.telemetry?.isEnabled ?: 0) {
                1 -> {
                    requireView().findViewById<ImageView>(R.id.power_icon).setImageResource(R.drawable.turned_off)
                    requireView().findViewById<TextView>(R.id.power_label).text = getString(R.string.general_turn_off)
                }
                else -> {
                    requireView().findViewById<ImageView>(R.id.power_icon).setImageResource(R.drawable.turned_on)
                    requireView().findViewById<TextView>(R.id.power_label).text =
                        getString(R.string.general_turn_on)
                }
            }
        } else {
            requireView().findViewById<View>(R.id.standby_button).visibility = View.GONE
        }
    }

    /**
     * Each section is shown and filled when the device type supports it and hidden otherwise.
     * Switch listeners are re-attached on every call.
     */
    private fun setReadingsData(deviceData: DeviceData) {
        setHeating(deviceData)

        if (deviceData.device.isBatteryPowered()) {
            requireView().findViewById<TextView>(R.id.device_row_battery_status_text).text =
                getString(R.string.global_percent, (deviceData.telemetry?.batteryLevel ?: 0).toString())
            requireView().findViewById<ImageButton>(R.id.device_row_battery_status_img)
                .setImageResource(deviceData.getBatteryStatusImgResource())

            // The tint needs a context, so it is skipped when the fragment is detached.
            if (this.context != null) {
                requireView().findViewById<ImageButton>(R.id.device_row_battery_status_img)
                    .setColorFilter(deviceData.batteryColor(this.requireContext()))
            }
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.battery_container).visibility = View.GONE
            requireView().findViewById<View>(R.id.battery_divider).visibility = View.GONE
        }

        if (deviceData.device.isHeatingDevice()) {
            // Missing telemetry shows "0 kWh".
            requireView().findViewById<TextView>(R.id.power_usage).text =
                "${deviceData.telemetry?.powerUsage ?: 0} kWh"
        } else {
            requireView().findViewById<View>(R.id.power_divider).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.power_container).visibility = View.GONE
        }

        if (deviceData.device.isHeatingDevice()) {
            // The listener is removed and the animation disabled before setChecked, so showing the
            // telemetry state does not fire a dryer command. The listener and the effect are
            // restored afterwards.
            requireView().findViewById<SwitchButton>(R.id.dryer_mode).setOnCheckedChangeListener(null)
            requireView().findViewById<SwitchButton>(R.id.dryer_mode).setEnableEffect(false)
            requireView().findViewById<SwitchButton>(R.id.dryer_mode)
                .setChecked(deviceData.telemetry?.dryerInfo()?.isOn == true)
            // The switch shows as on only when dryerInfo reports isOn as true. Missing telemetry
            // leaves it off.
            requireView().findViewById<TextView>(R.id.dryer_value).text = DateTime.toTime(deviceData.telemetry?.dryerInfo()?.turnsOff)
            requireView().findViewById<SwitchButton>(R.id.dryer_mode).setOnCheckedChangeListener { _, isChecked ->
                uiScope.launch {
                    readingsDataCommand(deviceData, isChecked)
                }
            }
            requireView().findViewById<SwitchButton>(R.id.dryer_mode).setEnableEffect(true)
            // Heaters use the plain dryer label; other heating devices use the built-in variant.
            requireView().findViewById<TextView>(R.id.dryer_mode_text).setText(
                if(deviceData.device.type.isHeater())  R.string.device_dryer_mode
                else R.string.device_dryer_mode_build_in
            )
            requireView().findViewById<TextView>(R.id.heating_coefficient_value).text = "${TelemetryConstants.fromHeatingCoefficient(deviceData.telemetry?.heatingCoefficient)} %"
        }

        if (deviceData.device.canChangeParentalControlMode()) {
            // Same detach, set and re-attach pattern as the dryer switch. The telemetry value 1
            // means on.
            requireView().findViewById<SwitchButton>(R.id.parental_control).setOnCheckedChangeListener(null)
            requireView().findViewById<SwitchButton>(R.id.parental_control).setEnableEffect(false)
            requireView().findViewById<SwitchButton>(R.id.parental_control)
                .setChecked(deviceData.telemetry?.isParentalControlOn == 1)
            requireView().findViewById<SwitchButton>(R.id.parental_control)
                .setOnCheckedChangeListener { _, isChecked ->
                    uiScope.launch {
                        // A toggle builds the parental-control request for this device and passes
                        // its result through handleDeviceCommand.
                        handleDeviceCommand(GarraNexClient.deviceService.control.common.parentalControl(deviceData.device, isChecked))
                    }
                }
            requireView().findViewById<SwitchButton>(R.id.parental_control).setEnableEffect(true)
        }

        if (deviceData.device.type.isHeatingDevice()) {
            // For heating types this needs heatingPowerCapabilities to be set; a null value throws
            // here.
            requireView().findViewById<TextView>(R.id.heating_power_capabilities_value).text =
                "${deviceData.device.heatingPowerCapabilities!!.toInt()} W"
        } else {
            requireView().findViewById<View>(R.id.heating_power_capabilities).visibility = View.GONE
        }

        // Another device counts as paired when it shares the groupId, ignoring case, and has a
        // different name. If several match, the last one in list order gives the shown name. If
        // the device list is null, nothing is hidden.
        val groupId = deviceData.device.groupId
        var hasAnyPaired = false
        if (groupId != null) {
            devicesViewModel.devices.value?.let { devices ->
                devices.forEach {
                    if (it.device.groupId != null &&
                        it.device.groupId.equals(groupId, ignoreCase = true) &&
                        !it.device.name.equals(deviceData.device.name, ignoreCase = true)
                    ) {
                        requireView().findViewById<TextView>(R.id.pair_device_divider_info).text =
                            it.device.name
                        hasAnyPaired = true
                    }
                }
                if (!hasAnyPaired) {
                    requireView().findViewById<View>(R.id.pair_device_divider).visibility = View.GONE
                    requireView().findViewById<ConstraintLayout>(R.id.pair_device_divider_container).visibility = View.GONE
                }
            }
        } else {
            requireView().findViewById<View>(R.id.pair_device_divider).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.pair_device_divider_container).visibility = View.GONE
        }
    }

    /**
     * Sensors hide the heating block. A window sensor shows open for state 1 and closed for
     * anything else, a temperature sensor shows humidity, and other sensors hide the sensor row.
     * Non-sensors always hide the sensor row, and only heating devices keep the heating block with
     * its state tooltip icon.
     */
    internal fun setHeating(deviceData: DeviceData) {
        if (deviceData.device.isSensor()) {
            requireView().findViewById<View>(R.id.heating_container).visibility = View.GONE
            if (deviceData.device.type == DeviceTypes.WindowSensor) {
                requireView().findViewById<TextView>(R.id.sensor_text).text = getString(R.string.device_sensor_window_state)
                requireView().findViewById<TextView>(R.id.sensor_status).text =
                    getString(
                        if ((deviceData.telemetry?.state ?: 0) == 1) R.string.device_sensor_window_state_open
                        else R.string.device_sensor_window_state_close

                    )
            } else if (deviceData.device.type == DeviceTypes.TemperatureSensor) {
                requireView().findViewById<TextView>(R.id.sensor_text).text = getString(R.string.device_sensor_temperature_humidity)
                requireView().findViewById<TextView>(R.id.sensor_status).text =
                    "${deviceData.telemetry?.humidity ?: 0} %"

            } else {
                requireView().findViewById<View>(R.id.sensor_divider).visibility = View.GONE
                requireView().findViewById<View>(R.id.sensor_container).visibility = View.GONE
            }
        } else {
            requireView().findViewById<View>(R.id.sensor_divider).visibility = View.GONE
            requireView().findViewById<View>(R.id.sensor_container).visibility = View.GONE
            if (deviceData.device.isHeatingDevice()) {
                (TooltipHelper().setupTooltipIconForDeviceState(deviceData.telemetry, requireContext(),
                    requireView().findViewById(R.id.heating_img)))
            } else {
                requireView().findViewById<View>(R.id.heating_divider).visibility = View.GONE
                requireView().findViewById<View>(R.id.heating_container).visibility = View.GONE
            }
        }
    }

    internal fun setHeaderData(deviceData: DeviceData) {
        requireView().findViewById<TextView>(R.id.device_name).text = deviceData.device.name
        requireView().findViewById<TextView>(R.id.zone_name).text = deviceData.zone.name
        requireView().findViewById<ImageView>(R.id.device_image).setImageResource(
            deviceData.device.type.getDeviceImage()
        )

        // Stays "---" only when there is no telemetry. Otherwise the telemetry firmware string is
        // used with every double quote removed, so a quoted value shows without its quotes.
        var manual: String? = "---"
        if (deviceData.telemetry != null) {
            manual = deviceData.telemetry!!.fwVersion
        }
        requireView().findViewById<TextView>(R.id.settings_version_info).text =
            "${getString(R.string.device_details_fw_version)} ${ manual?.replace("\"", "")}"

        requireView().findViewById<TextView>(R.id.device_details_serial_info).text =
            "${getString(R.string.device_details_serial)} ${deviceData.device.deviceIdentifier}"
    }

    /**
     * The refresh lambda repaints from the view model's current device rather than the captured
     * snapshot. Any Throwable it raises is only logged.
     */
    private fun setConnectionType(deviceData: DeviceData) {
        val refresh: () -> Unit = {
            try {
                logger.debug("Connection type lookup, refreshing ui...")
                this.setDeviceData(devicesViewModel.currentDevice!!)
                logger.debug("Connection type lookup, refreshing ui, done.")
            } catch (_: Throwable) {
                logger.debug("Connection type lookup, refreshing ui, failed.")
            }
        }

        uiScope.launch {
            // coroutineScope makes this coroutine wait for any children that connectionTypeRefresh
            // starts.
            coroutineScope {
                connectionTypeRefresh(deviceData, refresh)
            }
        }
    }

    /**
     * The "no" text shows at once and stays until pendingCommandsRefresh replaces it.
     */
    private fun setPendingCommands(deviceData: DeviceData) {
        // Update UI
        requireView().findViewById<TextView>(R.id.awaiting_commands_info).text = getString(R.string.general_no)
        uiScope.launch {
            pendingCommandsRefresh(deviceData)
        }
    }

    private fun loadNotifications(deviceData: DeviceData) {
        // Safe to unwrap here only because onVisibleToUser checked currentHouse before calling.
        val currentHouse = stateViewModel.currentHouse.value!!
        val houseIdentifier = currentHouse.identifier
        logger.debug("Device(${deviceData.device.deviceIdentifier}) Trying to refresh notifications...")
        uiScope.launch {
            // Calls the suspending overload that takes a house identifier, not this method.
            loadNotifications(houseIdentifier)
        }
    }

    /**
     * The flag is set for every result so the following visibility pass skips the async reloads.
     * Only a successful zone pick builds the attach request from the house id, the new zone name,
     * the device name, its power capability as an Int and its identifier. It then runs
     * attachHouseDeviceToZone while onCallback manages the progress overlay.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        isLoadFromResult = true
        if (requestCode == SELECT_ZONE_REQUEST && resultCode == Activity.RESULT_OK) {
            logger.debug("On device zone change...")
            val newZoneName = data!!.getStringExtra("SELECTED_ZONE_NAME_EXTRAS")!!
            val currentHouse = stateViewModel.currentHouse.value!!
            val houseIdentifier = currentHouse.identifier
            val deviceData = devicesViewModel.currentDevice!!
            val device = deviceData.device
            val heatingPowerCapabilities = device.heatingPowerCapabilities?.toInt()
            val request = AttachHouseZoneDeviceRequest(
                houseIdentifier,
                newZoneName,
                device.name,
                heatingPowerCapabilities,
                device.deviceIdentifier
            )
            uiScope.launch {
                progressOverlay.onCallback {
                    attachHouseDeviceToZone(device, this@DeviceDetailsFragment, houseIdentifier, request, newZoneName)
                }
            }
        }
    }

    var pendingNameCallback: Boolean = false

    /**
     * The request code passed to startActivityForResult for the zone picker and matched in
     * onActivityResult.
     */
    companion object RequestCodes {
        const val SELECT_ZONE_REQUEST = 167
    }
}
