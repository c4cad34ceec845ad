/*
 * Runs DeviceDeleteAction for one device inside the fragment's progressOverlay.onCallback wrapper,
 * between the click handler and the delete steps.
 */
package com.garranex.mobile.fragments.devices.details

import com.garranex.mobile.fragments.devices.DeviceData
import com.garranex.mobile.view.components.common.onCallback

internal class DeviceDeleteCallback(
    private val fragment: DeviceDetailsFragment,
    private val deviceData: DeviceData

) {

    suspend fun run() {
        fragment.progressOverlay.onCallback {
            DeviceDeleteAction(fragment, deviceData).run()
        }
    }
}
