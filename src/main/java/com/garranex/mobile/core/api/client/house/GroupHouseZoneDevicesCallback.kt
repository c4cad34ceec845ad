/*
 * Changes device group ids in the house model in place, returns that same model and leaves the
 * matching GroupHouseDevicesRequest in the shared Ref, which the caller reads only after invoke.
 */
package com.garranex.mobile.core.api.client.house

import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.GroupHouseDevicesRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.GroupingAction
import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.api.models.house.extensions.findDevices
import kotlin.jvm.internal.Ref

// Attaches the given devices to a group, or detaches every device of the group, and stores the matching request
internal class GroupHouseZoneDevicesCallback(
    private val groupingAction: GroupingAction,
    private val request: Ref.ObjectRef<GroupHouseDevicesRequest>,
    private val houseIdentifier: String,
    private val devicesIds: List<String>,
) : (HouseModel) -> HouseModel {
    override fun invoke(it: HouseModel): HouseModel {
        val devices = it.findDevices { d -> devicesIds.contains(d.deviceIdentifier) }

        if (groupingAction == GroupingAction.Attach) {
            // The group id comes from the first listed device already in a group, or else from the
            // first listed device's own identifier. For example, if A is ungrouped and B is in
            // group G, the result is group G with children [A]; if A and B are both ungrouped, the
            // result is group A with children [A, B].
            val currentDevice = devices.firstOrNull { d -> d.groupId != null }
            val groupIdentifier = currentDevice?.groupId ?: devices.first().deviceIdentifier
            val childDevices = devices.filter { d -> d.groupId == null }

            childDevices.forEach { d -> d.groupId = groupIdentifier }

            request.element = GroupHouseDevicesRequest(
                houseIdentifier,
                groupIdentifier,
                childDevices.map { d -> d.deviceIdentifier },
            )
        } else {
            // An empty match throws from first(), and an ungrouped first device throws here.
            val groupIdentifier = devices.first().groupId!!
            val childDevices = it.findDevices { d -> d.groupId == groupIdentifier }

            childDevices.forEach { d -> d.groupId = null }

            request.element = GroupHouseDevicesRequest(
                houseIdentifier,
                null,
                childDevices.map { d -> d.deviceIdentifier },
            )
        }

        return it
    }
}
