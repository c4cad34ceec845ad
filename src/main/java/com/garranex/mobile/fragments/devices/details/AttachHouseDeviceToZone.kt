/*
 * Moves a device to another zone. A device that has a groupId is first detached from its group.
 * The attach request is then sent together with the device's mac. A non-null house result is
 * passed to showZoneChangeSuccess on the main thread.
 */
package com.garranex.mobile.fragments.devices.details

import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.AttachHouseZoneDeviceRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.GroupingAction
import com.garranex.mobile.core.api.models.house.HouseDeviceModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun attachHouseDeviceToZone(
    copy: HouseDeviceModel,
    fragment: DeviceDetailsFragment,
    houseIdentifier: String,
    attachDeviceRequest: AttachHouseZoneDeviceRequest,
    selectedZoneName: String
) {
    // The detach call is made only for a grouped device, and it always finishes before the zone
    // change is sent.
    if (copy.groupId != null) {
        fragment.logger.debug("On device zone change, ungroup devices...")
        GarraNexClient.houseService.groupHouseZoneDevices(
            houseIdentifier = houseIdentifier,
            devicesIds = listOf(copy.deviceIdentifier),
            groupingAction = GroupingAction.Detach
        )
        fragment.logger.debug("On device zone change, ungroup devices done.")
    }

    fragment.logger.debug("On device zone change, change zone...")
    val result = GarraNexClient.houseService.addHouseDevice(
        attachDeviceRequest,
        copy.mac
    )
    fragment.logger.debug("On device zone change, change zone done.")

    // A null result skips the header update and the toast. Main is used because
    // showZoneChangeSuccess updates fragment views.
    result?.let {
        withContext(Dispatchers.Main) {
            showZoneChangeSuccess(fragment, it, selectedZoneName)
        }
    }
}
