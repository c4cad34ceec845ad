package com.garranex.mobile.fragments.devices.details

import android.content.Intent
import com.garranex.mobile.SelectZoneActivity

// Navigates to the zone selection screen
// for the current device
internal fun DeviceDetailsFragment.openSelectZone() {
    // Build the intent
    val intent = Intent(context, SelectZoneActivity::class.java).apply {
        // A current house and a current device must both be set, or !! throws.
        putExtra("HOUSE_ID_EXTRAS", stateViewModel.currentHouse.value!!.identifier)
        putExtra("ZONE_NAME_EXTRAS", devicesViewModel.currentDevice!!.zone.name)
    }

    // Start the activity for result
    startActivityForResult(intent, DeviceDetailsFragment.SELECT_ZONE_REQUEST)
}
