/*
 * Builds a serializable local request that asks a device for telemetry. It uses the device
 * identifier as serial, the current epoch time as timestamp, a fixed action id, and the given MAC.
 */
package com.garranex.mobile.core.api.internal.requests.device.local.measurments

import com.garranex.mobile.core.api.internal.requests.device.local.ILocalRequest
import com.garranex.mobile.core.api.models.house.HouseDeviceModel
import com.garranex.mobile.core.providers.extensions.DateTime
import kotlinx.serialization.Serializable

@Serializable
class DeviceTelemetryFetchCommand(
    override val serial: String,
    override val timestamp: Long,
    override val actionId: Int,
    val mac: String
) : ILocalRequest {
    companion object Init{
        val fetchActionId: Int = 15

        /**
         * The timestamp is read at creation, so each call stamps the command with the time it was
         * made.
         */
        fun create(device: HouseDeviceModel, mac: String): DeviceTelemetryFetchCommand {
            return DeviceTelemetryFetchCommand(
                device.deviceIdentifier,
                DateTime.epochUnixNow(),
                fetchActionId,
                mac,
            )
        }
    }
}
