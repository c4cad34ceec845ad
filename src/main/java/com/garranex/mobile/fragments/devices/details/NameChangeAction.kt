/*
 * Sends a device rename request and, on success, closes the name dialog and copies the server's
 * new name into the current device and the on-screen label. pendingNameCallback is true while this
 * runs and is set back to false on both exits.
 */
package com.garranex.mobile.fragments.devices.details

import android.widget.TextView
import com.garranex.mobile.R
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.UpdateHouseZoneDeviceRequest
import com.garranex.mobile.core.api.models.house.extensions.findDevice
import com.garranex.mobile.fragments.devices.DeviceData
import com.garranex.mobile.fragments.schedules.edit.ScheduleEditNameDialog

internal class NameChangeAction(
    private val fragment: DeviceDetailsFragment,
    private val req: UpdateHouseZoneDeviceRequest,
    private val dialog: ScheduleEditNameDialog,
    private val deviceData: DeviceData
) {

    suspend fun run() {

        fragment.pendingNameCallback = true

        val house = kotlin.runCatching {
            GarraNexClient.houseService.updateHouseDevice(req)
        }.getOrElse {
            fragment.pendingNameCallback = false
            return
        }

        // Any failure in this block is swallowed and skips the later steps: a null house, no
        // device under that zone name and identifier, or no current device.
        kotlin.runCatching {

            val updatedHouse = house!!

            dialog.close()

            val dev = updatedHouse.findDevice(
                deviceData.zone.name,
                deviceData.device.deviceIdentifier
            )!!

            // Found latest device instance, reset observed value
            fragment.devicesViewModel.currentDevice!!.device.name =
                dev.name

            // Update label
            fragment.requireView().findViewById<TextView>(R.id.device_name).text = dev.name
        }

        fragment.pendingNameCallback = false
    }
}
