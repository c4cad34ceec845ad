/*
 * Builds a serializable local request that carries a power-capabilities integer for a single
 * device. The companion's create copies the device identifier into serial, stamps the time from
 * DateTime.epochUnixNow(), and takes the action id from the device type.
 */
package com.garranex.mobile.core.api.internal.requests.device.local.control

import com.garranex.mobile.core.api.internal.requests.device.local.ILocalRequest
import com.garranex.mobile.core.api.models.house.HouseDeviceModel
import com.garranex.mobile.core.api.models.house.extensions.toActionId
import com.garranex.mobile.core.providers.extensions.DateTime
import kotlinx.serialization.Serializable

@Serializable
internal class PowerCapabilitiesCommand(
    override val serial : String,

    val powerCapabilities : Int,

    override val timestamp : Long,
    override val actionId : Int): ILocalRequest
{
    companion object Init {
        /**
         * The powerCapabilities value is passed through unchanged with no range check, so any Int
         * the caller supplies is what gets serialized.
         */
        fun create(device: HouseDeviceModel, powerCapabilities: Int): PowerCapabilitiesCommand = PowerCapabilitiesCommand(
            device.deviceIdentifier,
            powerCapabilities,
            timestamp = DateTime.epochUnixNow(),
            device.type.toActionId().value
        )
    }
}
