/*
 * Runs the power toggle of a device details screen by handing the fragment's progressOverlay and a
 * PowerToggleHandler call to onCallback.
 */
package com.garranex.mobile.fragments.devices.details

import com.garranex.mobile.fragments.devices.DeviceData
import com.garranex.mobile.view.components.common.onCallback

class PowerToggleWithOverlay(
  private val fragment: DeviceDetailsFragment,
  private val deviceData: DeviceData
) {
  /**
   * Suspends, so it must be called from a coroutine. The overlay and callback both use this
   * fragment and device.
   */
  suspend fun run() = onCallback(
    fragment.progressOverlay
  ) { PowerToggleHandler(deviceData, fragment)() }
}
