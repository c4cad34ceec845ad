/*
 * Builds a serializable local request that tells a device which other devices, by MAC, form its
 * group. The companion factory fills the device's identity, the time and the action from a
 * HouseDeviceModel.
 */
package com.garranex.mobile.core.api.internal.requests.device.local.control

import com.garranex.mobile.core.api.internal.requests.device.local.ILocalRequest
import com.garranex.mobile.core.api.models.house.HouseDeviceModel
import com.garranex.mobile.core.api.models.house.extensions.toActionId
import com.garranex.mobile.core.providers.extensions.DateTime
import kotlinx.serialization.Serializable

@Serializable
class DeviceGroupCommand (
    override val serial: String,
    val groupedDevicesMac: List<String>,
    override val timestamp: Long,
    override val actionId: Int
): ILocalRequest {
    companion object Init {
        /**
         * The timestamp is read when create runs, so each call stamps a fresh time. The action id
         * comes from the device's type, not from the caller.
         */
        fun create(
            device: HouseDeviceModel,
            groupedDevicesMac: List<String>
        ) = DeviceGroupCommand(
            serial = device.deviceIdentifier,
            groupedDevicesMac = groupedDevicesMac,
            timestamp = DateTime.epochUnixNow(),
            actionId = device.type.toActionId().value
        )
    }
}
