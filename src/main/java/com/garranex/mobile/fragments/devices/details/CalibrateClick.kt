/*
 * Click handler that, when invoked, launches a coroutine on the fragment's UI scope and sends a
 * calibrate command for the device inside onCallback with the fragment's progress overlay, then
 * hands the result to handleDeviceCommand.
 */
package com.garranex.mobile.fragments.devices.details

import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.fragments.devices.DeviceData
import com.garranex.mobile.view.components.common.onCallback
import kotlinx.coroutines.launch

class CalibrateClick(
  private val fragment: DeviceDetailsFragment,
  private val deviceData: DeviceData
) : () -> Unit {
  override fun invoke() {
    fragment.uiScope.launch {
      onCallback(fragment.progressOverlay) {
        // The meaning of the true argument is defined by calibrate.
        val result = GarraNexClient.deviceService.control.common.calibrate(deviceData.device, true)
        fragment.handleDeviceCommand(result)
      }
    }
  }
}
