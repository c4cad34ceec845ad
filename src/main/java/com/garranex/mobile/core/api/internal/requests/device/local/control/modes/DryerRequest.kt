/*
 * Builds a serializable local control request that switches a device's dryer on or off and carries
 * a timer value. The companion's create fills the serial, timestamp and action id from the device
 * model, so callers supply only the on/off flag and the timer.
 */
package com.garranex.mobile.core.api.internal.requests.device.local.control.modes

import com.garranex.mobile.core.api.internal.requests.device.local.ILocalRequest
import com.garranex.mobile.core.api.models.house.HouseDeviceModel
import com.garranex.mobile.core.api.models.house.extensions.toActionId
import com.garranex.mobile.core.providers.extensions.DateTime
import kotlinx.serialization.Serializable

@Serializable
internal class DryerRequest(
    override val serial: String,
    val dryer: Int,
    val dryerTimer: Int,
    override val timestamp: Long,
    override val actionId: Int
) : ILocalRequest {
    companion object Init {
        fun create(device: HouseDeviceModel, set: Boolean, dryerTimer: Int) : DryerRequest {
            // The action id is derived from the device type, so dryer requests for different
            // device types can carry different actionId values. The Boolean becomes 1 when set is
            // true and 0 otherwise, for example set=false gives dryer=0.
            val actionId = device.type.toActionId()
            return DryerRequest(
                device.deviceIdentifier,
                if(set) 1 else 0,
                dryerTimer,
                DateTime.epochUnixNow(),
                actionId.value)
        }
    }
}
