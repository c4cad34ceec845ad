package com.garranex.mobile.fragments.devices.details

import android.widget.TextView
import com.garranex.mobile.R
import com.garranex.mobile.fragments.devices.DeviceData

/**
 * Only changes the local model and label; nothing is sent. Needs the fragment view, or view!!
 * throws.
 */
internal fun DeviceDetailsFragment.updateHeatingPowerCapabilities(
    deviceData: DeviceData,
    newHeatingPowerCapabilities: Int,
    powerValue: Int
) {
    // Change the heating power capabilities in the device model
    deviceData.device.heatingPowerCapabilities = newHeatingPowerCapabilities.toDouble()

    // Update the text view for the heating power capabilities
    view!!
        .findViewById<TextView>(R.id.heating_power_capabilities_value)
        .text = "$powerValue W"
}
