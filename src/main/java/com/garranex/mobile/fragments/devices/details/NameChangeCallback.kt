/*
 * Runs NameChangeAction inside the fragment's progressOverlay.onCallback wrapper, passing on the
 * update request, the open name dialog and the device data unchanged. The action itself handles
 * request failure and the pendingNameCallback flag.
 */
package com.garranex.mobile.fragments.devices.details

import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.UpdateHouseZoneDeviceRequest
import com.garranex.mobile.fragments.devices.DeviceData
import com.garranex.mobile.fragments.schedules.edit.ScheduleEditNameDialog
import com.garranex.mobile.view.components.common.onCallback

internal class NameChangeCallback(
    private val fragment: DeviceDetailsFragment,
    private val req: UpdateHouseZoneDeviceRequest,
    private val dialog: ScheduleEditNameDialog,
    private val deviceData: DeviceData
) {

    suspend fun run() {
        fragment.progressOverlay.onCallback {
            NameChangeAction(fragment, req, dialog, deviceData).run()
        }
    }
}
