package com.garranex.mobile.fragments.devices.details

import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.fragments.devices.DeviceData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The local model changes only when handleDeviceCommand reports success; otherwise it keeps the
 * old value.
 */
internal suspend fun DeviceDetailsFragment.requestHeatingPowerCapabilities(deviceData: DeviceData, newHeatingPowerCapabilities: Int) {
    // Send the new heating power capabilities
    val res = GarraNexClient.deviceService.control.common.powerCapabilities(
        stateViewModel.currentHouse.value!!,
        deviceData.device,
        deviceData.zone.name,
        newHeatingPowerCapabilities
    )

    // Handle the command result
    if (handleDeviceCommand(res)) {
        // Command succeeded, change the value in the local model
        withContext(Dispatchers.Main) {
            // One value serves both roles, e.g. 1200 becomes 1200.0 in the model and "1200 W" on
            // screen.
            updateHeatingPowerCapabilities(deviceData, newHeatingPowerCapabilities, newHeatingPowerCapabilities)
        }
    }
}
