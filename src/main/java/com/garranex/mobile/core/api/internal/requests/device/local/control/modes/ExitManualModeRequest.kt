/*
 * Builds a serializable local request that tells a device to leave manual mode; create stamps it
 * with the device identifier and the current time from DateTime.
 */
package com.garranex.mobile.core.api.internal.requests.device.local.control.modes

import com.garranex.mobile.core.api.internal.requests.device.local.ILocalRequest
import com.garranex.mobile.core.api.models.house.HouseDeviceModel
import com.garranex.mobile.core.providers.extensions.DateTime
import kotlinx.serialization.Serializable

@Serializable
internal class ExitManualModeRequest(
    override val serial: String,
    val exitManualMode: Int,
    override val timestamp: Long,
    override val actionId: Int
) : ILocalRequest {
    companion object Init {
        fun create(device: HouseDeviceModel): ExitManualModeRequest {
            // Unlike the dryer request, this action id is the fixed value 8 rather than derived
            // from the device type, and create always sends exitManualMode as 1.
            return ExitManualModeRequest(device.deviceIdentifier, 1, DateTime.epochUnixNow(), 8)
        }
    }
}
