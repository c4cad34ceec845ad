/*
 * Handles a device name entered in the dialog. Nothing happens while fragment.pendingNameCallback
 * is set or when the name is unchanged. Otherwise it builds an update request holding the new name
 * and the device's heating power value, then checks the name's length. Only a name that passes is
 * handed to NameChangeCallback, launched in the fragment's uiScope.
 */
package com.garranex.mobile.fragments.devices.details

import com.garranex.mobile.R
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.UpdateHouseZoneDeviceRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.UpdateHouseZoneDeviceRequestChange
import com.garranex.mobile.core.utils.InputValidators
import com.garranex.mobile.fragments.devices.DeviceData
import com.garranex.mobile.fragments.schedules.edit.ScheduleEditNameDialog
import kotlinx.coroutines.launch

class HandleNameChangeCallback(
    private val fragment: DeviceDetailsFragment,
    private val deviceData: DeviceData,
    private val dialog: ScheduleEditNameDialog
): (String) -> Unit {
    override operator fun invoke(it: String) {
        if (!fragment.pendingNameCallback) {
            val device = fragment.devicesViewModel.currentDevice!!

            if (device.device.name != it) {
                val house = fragment.stateViewModel.currentHouse.value!!

                // The heating power value is sent again with the rename, converted with toInt(),
                // or left null when the device has none.
                val powerLimit = if (deviceData.device.heatingPowerCapabilities != null) {
                    deviceData.device.heatingPowerCapabilities!!.toInt()
                } else null

                val change = UpdateHouseZoneDeviceRequestChange(deviceName = it, heatingPowerCapabilities = powerLimit)
                val request = UpdateHouseZoneDeviceRequest(
                    houseIdentifier = house.identifier,
                    houseZoneName = deviceData.zone.name,
                    serialNumber = deviceData.device.deviceIdentifier,
                    change = change
                )

                // The name is checked by requiredLength with the bounds 3 and 30. When it returns
                // false, no request is launched from here.
                val nameOk = InputValidators.requiredLength(
                    fragment.requireContext(),
                    change.deviceName,
                    R.string.schedule_edit_name,
                    3,
                    30,
                    true
                )

                if (nameOk) {
                    fragment.uiScope.launch { NameChangeCallback(fragment, request, dialog, deviceData).run() }
                }
            }
        }
    }
}
