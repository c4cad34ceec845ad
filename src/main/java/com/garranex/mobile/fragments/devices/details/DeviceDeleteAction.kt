/*
 * Deletes one device from the current house in a fixed order: detach it from its group if it has
 * one, put it into standby unless it is a sensor, delete it through the house service, then run
 * DeviceDeleteSuccess. An exception at any step skips every later step.
 */
package com.garranex.mobile.fragments.devices.details

import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.GroupingAction
import com.garranex.mobile.core.api.models.house.extensions.isSensor
import com.garranex.mobile.fragments.devices.DeviceData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DeviceDeleteAction(
    private val fragment: DeviceDetailsFragment,
    private val deviceData: DeviceData

) {

    suspend fun run() {

        // Throws if no current house is loaded, before any request is sent.
        val house = fragment.stateViewModel.currentHouse.value!!
        val dev = deviceData.device

        if (dev.groupId != null) {
            fragment.logger.debug("On device zone change, ungroup devices...")

            GarraNexClient.houseService.groupHouseZoneDevices(
                house.identifier,
                listOf(dev.deviceIdentifier),
                GroupingAction.Detach
            )

            fragment.logger.debug("On device zone change, ungroup devices done.")
        }

        // Sensors have no standby mode; other devices are put into standby before removal
        if (!dev.isSensor()) {
            val standbyResult = GarraNexClient.deviceService.control.common.standby(deviceData.device, false)

            // The standby result goes to the fragment's command handler, and deletion goes ahead
            // once that handler returns.
            fragment.handleDeviceCommand(standbyResult)
        }

        GarraNexClient.houseService.deleteHouseDevice(
            house,
            dev.deviceIdentifier
        )
        // Success handling shows a toast and navigates, so it is switched onto the main
        // dispatcher.
        withContext(Dispatchers.Main) {
            DeviceDeleteSuccess(fragment, deviceData)
                .run()
        }
    }
}
