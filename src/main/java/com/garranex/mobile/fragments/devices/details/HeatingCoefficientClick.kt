/*
 * Handler that takes a percent, converts it to a heating coefficient and sends it to the device
 * inside onCallback with the progress overlay; if the fragment accepts the result, it updates the
 * cached telemetry and the on-screen label.
 */
package com.garranex.mobile.fragments.devices.details

import android.widget.TextView
import com.garranex.mobile.R
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.models.telemetry.TelemetryConstants
import com.garranex.mobile.fragments.devices.DeviceData
import com.garranex.mobile.view.components.common.onCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HeatingCoefficientClick(
  private val fragment: DeviceDetailsFragment,
  private val deviceData: DeviceData
) : (Int) -> Unit {
  override fun invoke(percent: Int) {
    fragment.uiScope.launch {
      onCallback(fragment.progressOverlay) {
        // The converted value is both sent and stored in telemetry, so the two stay the same.
        val coefficient = TelemetryConstants.toHeatingCoefficient(percent)
        val result = GarraNexClient.deviceService.control.temperature.changeHeatingCoefficient(deviceData.device, coefficient)
        // If handleDeviceCommand returns false, the telemetry and the label keep their old values.
        if (fragment.handleDeviceCommand(result)) {
          // Switches to the main dispatcher before touching the view.
          withContext(Dispatchers.Main) {
            deviceData.telemetry?.heatingCoefficient = coefficient
            // The label shows the raw percent, not the coefficient: 40 becomes "40 %".
            fragment.view!!.findViewById<TextView>(R.id.heating_coefficient_value).text = "$percent %"
          }
        }
      }
    }
  }
}
