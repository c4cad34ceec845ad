/*
 * Sends the dryer command with the toggle state and returns whatever handleDeviceCommand reports
 * for that result.
 */
package com.garranex.mobile.fragments.devices.details

import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.fragments.devices.DeviceData

suspend fun DeviceDetailsFragment.readingsDataCommand(
    deviceData: DeviceData,
    isChecked: Boolean
): Boolean {
    return handleDeviceCommand(
        GarraNexClient.deviceService.control.common.dryer(deviceData.device, isChecked)
    )
}
