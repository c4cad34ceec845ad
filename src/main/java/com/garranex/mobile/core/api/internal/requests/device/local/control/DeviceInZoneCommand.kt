/*
 * Builds a serializable local request that lists a device's zones, each an inner list of device
 * MACs. The companion factory derives serial, time and action id from a HouseDeviceModel, as
 * DeviceGroupCommand does.
 */
package com.garranex.mobile.core.api.internal.requests.device.local.control

import com.garranex.mobile.core.api.internal.requests.device.local.ILocalRequest
import com.garranex.mobile.core.api.models.house.HouseDeviceModel
import com.garranex.mobile.core.api.models.house.extensions.toActionId
import com.garranex.mobile.core.providers.extensions.DateTime
import kotlinx.serialization.Serializable

@Serializable
class DeviceInZoneCommand (
    override val serial: String,
    val zoneDevicesMac: List<List<String>>,
    override val timestamp: Long,
    override val actionId: Int
): ILocalRequest {
    companion object Init {
        /**
         * The caller's nested list becomes zoneDevicesMac as given, so the inner lists keep the
         * zone grouping and order chosen by the caller.
         */
        fun create(
            device: HouseDeviceModel,
            connectedDevices: List<List<String>>
        ) = DeviceInZoneCommand(
            serial = device.deviceIdentifier,
            zoneDevicesMac = connectedDevices,
            timestamp = DateTime.epochUnixNow(),
            actionId = device.type.toActionId().value
        )
    }
}
