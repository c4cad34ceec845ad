/*
 * Opens device registration for the current house, flagged as a network reconfiguration and not as
 * part of house creation.
 */
package com.garranex.mobile.fragments.devices.details

import android.content.Intent
import com.garranex.mobile.RegisterDeviceActivity

internal fun DeviceDetailsFragment.startRegisterDevice() {
    // Create the register device intent
    val intent = Intent(requireContext(), RegisterDeviceActivity::class.java).apply {
        // Requires a loaded current house; the !! throws otherwise.
        putExtra("HOUSE_ID_EXTRAS", stateViewModel.currentHouse.value!!.identifier)
        putExtra("NAVIGATED_FROM_HOUSE_CREATION", false)
        putExtra("DEVICE_RECONFIGURE_NETWORK_EXTRAS", true)
    }

    // Start this activity
    startActivity(intent)
}
