/*
 * Turns a list-item click into a heating power capabilities request for this device, launched on
 * the fragment's uiScope so the click callback returns immediately.
 */
package com.garranex.mobile.fragments.devices.details

import com.garranex.mobile.fragments.devices.DeviceData
import com.garranex.mobile.view.components.common.onCallback
import kotlinx.coroutines.launch

class ListItemClickHandler(private val fragment: DeviceDetailsFragment, private val deviceData : DeviceData): (Int)->Unit {
    override fun invoke(paramValue: Int) {
        fragment.uiScope.launch {
            onCallback(fragment.progressOverlay) { fragment.requestHeatingPowerCapabilities(deviceData, paramValue) }
        }
    }
}
