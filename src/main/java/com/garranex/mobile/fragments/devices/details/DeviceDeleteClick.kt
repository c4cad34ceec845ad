/*
 * Click handler object: invoking it launches DeviceDeleteCallback in the fragment's uiScope, so
 * the click returns without waiting for deletion.
 */
package com.garranex.mobile.fragments.devices.details

import com.garranex.mobile.fragments.devices.DeviceData
import kotlinx.coroutines.launch

internal class DeviceDeleteClick(
    private val fragment: DeviceDetailsFragment,
    private val deviceData: DeviceData

) : () -> Unit {

    override fun invoke() {
        fragment.uiScope.launch {
            DeviceDeleteCallback(fragment, deviceData).run()
        }
    }
}
