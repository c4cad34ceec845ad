/*
 * Switches a device between standby and active. It sends the standby command, and only if
 * handleDeviceCommand returns true does it update the cached telemetry and redraw the power and
 * heating controls on the main thread.
 */
package com.garranex.mobile.fragments.devices.details

import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.fragments.devices.DeviceData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PowerToggleHandler(private val deviceData: DeviceData, private val fragment: DeviceDetailsFragment) {

    suspend operator fun invoke() {
        // Flip the enabled state; a missing value counts as disabled
        val validStandby = (deviceData.telemetry?.isEnabled ?: 0) == 0
        val res = GarraNexClient.deviceService.control.common.standby(deviceData.device, validStandby)
        if (fragment.handleDeviceCommand(res)) {
            withContext(Dispatchers.Main) {
                // For example, isEnabled 1 makes validStandby false, so 0 is stored, matching the
                // state just sent.
                deviceData.telemetry?.isEnabled = if (validStandby) 1 else 0
                fragment.setPowerButton(deviceData)
                fragment.setHeating(deviceData)
            }
        }
    }
}
