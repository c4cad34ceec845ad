/*
 * Builds a serializable local request that turns a device's parental control on or off; the
 * companion's create fills the serial and action id from the device model and reads the timestamp
 * when it is called.
 */
package com.garranex.mobile.core.api.internal.requests.device.local.control.modes

import com.garranex.mobile.core.api.internal.requests.device.local.ILocalRequest
import com.garranex.mobile.core.api.models.house.HouseDeviceModel
import com.garranex.mobile.core.api.models.house.extensions.toActionId
import com.garranex.mobile.core.providers.extensions.DateTime
import kotlinx.serialization.Serializable

@Serializable
internal class ParentalControlRequest(
    override val serial: String,
    val parentalControl: Int,
    override val timestamp: Long,
    override val actionId: Int
) : ILocalRequest {

    companion object Init {
        fun create(
            device: HouseDeviceModel,
            set: Boolean,
        ): ParentalControlRequest {
            // The Boolean is sent as an integer flag, so set = true gives parentalControl = 1 and
            // false gives 0.
            return ParentalControlRequest(
                serial = device.deviceIdentifier,
                parentalControl =  if (set) 1 else 0,
                timestamp = DateTime.epochUnixNow(),
                actionId = device.type.toActionId().value
            )
        }
    }
}
