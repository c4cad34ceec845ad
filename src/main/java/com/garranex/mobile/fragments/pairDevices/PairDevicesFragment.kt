/*
 * Shows a dialog listing devices in one zone that can be paired with a given device, and reports
 * the user's pick through a callback. After the activity is created it loads the current house on
 * the IO dispatcher, filters that zone's devices through the companion's get2Pair, and fills the
 * list on the main thread. Each tap toggles the selection and rebuilds the adapter so the
 * highlighted row follows selectedDevice. The next button hands selectedDevice, which may be null,
 * to onDevicesSelected and closes the dialog; cancel closes it without calling back.
 */
package com.garranex.mobile.fragments.pairDevices

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import com.garranex.mobile.R
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.models.house.DeviceTypes
import com.garranex.mobile.core.api.models.house.HouseDeviceModel
import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.api.models.house.extensions.canBeGrouped
import com.garranex.mobile.core.api.models.house.extensions.toDeviceType
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import com.garranex.mobile.view.components.TermaBlurDialog
import com.garranex.mobile.view.components.TermaFragmentScope
import kotlinx.android.synthetic.main.fragment_pair_devices.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PairDevicesFragment(
    private val deviceSerialNumber: String,
    private val zone: String,
    private var selectedDevice: String? = null
) : TermaBlurDialog() {
    internal val fragmentLogger: ILogger = ServiceProvider.getLogger(PairDevicesFragment::class)
    /**
     * Only becomes a lifecycle observer in onCreate, so the launch in onActivityCreated depends on
     * that registration having happened first.
     */
    private val uiScope = TermaFragmentScope()
    /**
     * Defaults to a no-op, so the caller must assign it before the user presses next or the choice
     * is lost.
     */
    var onDevicesSelected: (deviceSerialNumber: String?) -> Unit = {}

    /**
     * Used when the system recreates the dialog, which then lists no devices and reports nothing.
     */
    constructor() : this("", "")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(uiScope)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.fragment_pair_devices, container, false)

        // The callback runs before dismiss and receives null when nothing was chosen or the user
        // cleared the selection.
        v.findViewById<Button>(R.id.pair_devices_next_button).setOnClickListener {
            onDevicesSelected(selectedDevice)
            dismiss()
        }

        // Cancel never calls onDevicesSelected, so callers see no result at all rather than a null
        // one.
        v.findViewById<Button>(R.id.pair_devices_cancel_button).setOnClickListener {
            dismiss()
        }

        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        uiScope.launch {
            coroutineScope {
                // The network call runs on IO; a null house or an empty candidate list leaves the
                // list view without an adapter.
                val house = withContext(Dispatchers.IO) {
                    GarraNexClient.houseService.getCurrentHouse()
                }

                if (house != null) {
                    val devices = getListItems(house)
                    if (devices.any()) {
                        // Switches to Main because the list view and adapter may only be touched
                        // on the UI thread.
                        withContext(Dispatchers.Main) {
                            pair_devices_list_view.adapter =
                                PairDevicesGroupListAdapter(
                                    requireActivity(),
                                    devices,
                                    selected = selectedDevice
                                )

                            // The tapped row is matched by its view tag against deviceIdentifier;
                            // if no device matches, the tap is ignored and the selection is
                            // unchanged.
                            pair_devices_list_view.onItemClickListener =
                                AdapterView.OnItemClickListener { _, view, _, _ ->
                                    val selected =
                                        devices.firstOrNull { it.deviceIdentifier == view.tag.toString() }

                                    if (selected != null) {
                                        // tapping the selected device again clears the selection
                                        selectedDevice =
                                            if (selectedDevice.equals(selected.deviceIdentifier)) null else selected.deviceIdentifier

                                        fragmentLogger.debug("Select device - $selectedDevice")

                                        // The adapter is rebuilt on each tap so rows redraw
                                        // against the new selection; for example, with "A"
                                        // selected, tapping A gives null and tapping B gives "B".
                                        pair_devices_list_view.adapter =
                                            PairDevicesGroupListAdapter(
                                                requireActivity(),
                                                devices,
                                                selected = selectedDevice
                                            )
                                    }
                                }
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies get2Pair's result into a fresh list, adding only log lines around it.
     */
    internal fun getListItems(house: HouseModel): List<HouseDeviceModel> {
        val devices = mutableListOf<HouseDeviceModel>()
        fragmentLogger.debug("Pulling devices to pair with $deviceSerialNumber...")

        fragmentLogger.debug("Pulling devices to pair with $deviceSerialNumber, checking zone devices...")
        val options = Tools.get2Pair(deviceSerialNumber, house, zone)
        fragmentLogger.debug(
            "Pulling devices to pair with $deviceSerialNumber - device pairs options: ${
                options.map { it.deviceIdentifier }
            } "
        )
        devices.addAll(options)

        return devices
    }

    /**
     * Only delegates to the superclass.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Holds the filtering rule outside the fragment, so get2Pair can run with just a house, a
     * serial and a zone name, and logs through its own logger.
     */
    companion object Tools {
        private val logger = ServiceProvider.getLogger(PairDevicesFragment::class)

        fun get2Pair(
            deviceSerialNumber: String,
            house: HouseModel,
            zone: String
        ): List<HouseDeviceModel> {
            val devices = mutableListOf<HouseDeviceModel>()
            logger.debug("Pulling devices to pair with $deviceSerialNumber...")

            // Zones are matched by exact name; several zones with the same name are merged, and an
            // unknown name yields no candidates.
            val zoneDevices = house.zones.filter { it.name == zone }.flatMap { it.devices }
            logger.debug("Pulling devices to pair with $deviceSerialNumber, zone devices: ${zoneDevices.map { it.deviceIdentifier }}")

            for (zoneDevice in zoneDevices) {
                // The device being paired is never offered as its own partner.
                if (zoneDevice.deviceIdentifier == deviceSerialNumber) {
                    logger.debug("Pulling devices to pair with $deviceSerialNumber, checking device ${zoneDevice.deviceIdentifier} - skipping.")
                    continue
                }

                logger.debug("Pulling devices to pair with $deviceSerialNumber, checking device ${zoneDevice.deviceIdentifier}...")
                if (zoneDevice.canBeGrouped()) {
                    // a device already grouped with another device can't be grouped again
                    if (zoneDevice.groupId == null) {
                        // The type comes from the serial string, not from a house entry, so it
                        // applies even if that device is missing from the zone.
                        val selectedDeviceType = deviceSerialNumber.toDeviceType()
                        logger.debug("Pulling devices to pair with $deviceSerialNumber, checking device ${zoneDevice.deviceIdentifier} - can be grouped...")
                        // Only opposite types qualify: if the serial maps to Heater, a
                        // HeatThermostaticHeader in the zone is added, while a second Heater gives
                        // false for both flags and is skipped.
                        val heater2HeatThermostaticHeader =
                            (zoneDevice.type == DeviceTypes.Heater) && selectedDeviceType == DeviceTypes.HeatThermostaticHeader
                        val heatThermostaticHeader2Heater =
                            (zoneDevice.type == DeviceTypes.HeatThermostaticHeader) && selectedDeviceType == DeviceTypes.Heater

                        logger.debug("Pulling devices to pair with $deviceSerialNumber, checking heater2HeatThermostaticHeader: $heater2HeatThermostaticHeader, heatThermostaticHeader2Heater: $heatThermostaticHeader2Heater")

                        if (heater2HeatThermostaticHeader || heatThermostaticHeader2Heater) {
                            // groupId is always null on this path, so the log shows null for the
                            // group.
                            logger.debug("Pulling devices to pair with $deviceSerialNumber, checking device ${zoneDevice.deviceIdentifier} - adding (slave device group ${zoneDevice.groupId})")
                            devices.add(zoneDevice)
                        }
                    } else {
                        logger.debug("Pulling devices to pair with $deviceSerialNumber, checking device ${zoneDevice.deviceIdentifier}, cant be grouped - already grouped")
                    }
                } else {
                    logger.debug("Pulling devices to pair with $deviceSerialNumber, checking device ${zoneDevice.deviceIdentifier}, cant be grouped - not supported type")
                }
            }

            logger.debug("Pulling devices to pair with $deviceSerialNumber - device pairs options: ${devices.map { it.deviceIdentifier }} ")

            // Candidates keep the order of zones, then of devices within each zone.
            return devices
        }
    }
}
