/*
 * Updates the details screen after a device command. A command routed to the Remote destination
 * sets the awaiting-commands text to yes. The fragment's device data is then reset from the
 * current device.
 */
package com.garranex.mobile.fragments.devices.details

import android.widget.TextView
import com.garranex.mobile.R
import com.garranex.mobile.core.api.client.device.control.DispatchResult
import com.garranex.mobile.core.network.models.HouseRequestRouterContextDestination

fun refreshDeviceAfterCommand(fragment: DeviceDetailsFragment, dispatchResult: DispatchResult) {
    if (dispatchResult.destination == HouseRequestRouterContextDestination.Remote) {
        fragment.view!!.findViewById<TextView>(R.id.awaiting_commands_info).text = fragment.getString(R.string.general_yes)
    }
    val device = fragment.devicesViewModel.currentDevice!!
    fragment.setDeviceData(device)
}
