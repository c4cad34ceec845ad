/*
 * Builds a serializable local request that enables or disables standby on a device, with the same
 * create pattern as the parental control request: serial and action id come from the device model,
 * and the timestamp is read when create runs.
 */
package com.garranex.mobile.core.api.internal.requests.device.local.control.modes

import com.garranex.mobile.core.api.internal.requests.device.local.ILocalRequest
import com.garranex.mobile.core.api.models.house.HouseDeviceModel
import com.garranex.mobile.core.api.models.house.extensions.toActionId
import com.garranex.mobile.core.providers.extensions.DateTime
import kotlinx.serialization.Serializable

@Serializable
internal class StandbyRequest(
    override val serial: String,
    val enable: Int,
    override val timestamp: Long,
    override val actionId: Int
) : ILocalRequest {

    companion object Init {
        fun create(
            device: HouseDeviceModel,
            set: Boolean
        ): StandbyRequest {
            // The flag is sent as an integer, so true gives enable = 1 and false gives 0.
            return StandbyRequest(
                serial = device.deviceIdentifier,
                enable =  if (set) 1 else 0,
                timestamp = DateTime.epochUnixNow(),
                actionId = device.type.toActionId().value
            )
        }
    }
}
