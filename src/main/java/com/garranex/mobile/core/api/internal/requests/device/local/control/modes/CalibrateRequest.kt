/*
 * Builds a serializable local request that switches calibration on or off for one device, sending
 * the flag as an integer.
 */
package com.garranex.mobile.core.api.internal.requests.device.local.control.modes

import com.garranex.mobile.core.api.internal.requests.device.local.ILocalRequest
import com.garranex.mobile.core.api.models.house.HouseDeviceModel
import com.garranex.mobile.core.api.models.house.extensions.toActionId
import com.garranex.mobile.core.providers.extensions.DateTime
import kotlinx.serialization.Serializable

@Serializable
internal class CalibrateRequest(
    override val serial : String,

    val calibrate : Int,
    override val timestamp : Long,
    override val actionId : Int): ILocalRequest
{
    companion object Init {
        /**
         * Create maps set to 1 when true and 0 when false. Serial, timestamp and action id are
         * filled the same way as in PowerCapabilitiesCommand, from the device identifier,
         * DateTime.epochUnixNow() and the device type's action id.
         */
        fun create(device: HouseDeviceModel, set: Boolean): CalibrateRequest = CalibrateRequest(
            device.deviceIdentifier,
            if(set) 1 else 0,
            timestamp = DateTime.epochUnixNow(),
            device.type.toActionId().value
        )
    }
}
