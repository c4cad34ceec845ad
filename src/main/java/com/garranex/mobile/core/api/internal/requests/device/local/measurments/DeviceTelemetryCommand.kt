/*
 * Builds a serializable local request for device telemetry that carries only the fields
 * ILocalRequest declares. Its companion's create takes serial from the device identifier and the
 * timestamp from DateTime.epochUnixNow().
 */
package com.garranex.mobile.core.api.internal.requests.device.local.measurments

import com.garranex.mobile.core.api.internal.requests.device.local.ILocalRequest
import com.garranex.mobile.core.api.models.house.HouseDeviceModel
import com.garranex.mobile.core.api.models.house.extensions.toActionId
import com.garranex.mobile.core.providers.extensions.DateTime
import kotlinx.serialization.Serializable

// Локальный запрос телеметрии устройства
// Реализует общий интерфейс ILocalRequest для всех локальных запросов
@Serializable
class DeviceTelemetryCommand(
    override val serial: String,            // Серийный номер устройства
                                override val timestamp: Long,
                                override val actionId: Int
) : ILocalRequest {

    companion object Init {
        /**
         * Here toActionId is called with true, while the zone sensor request calls it with no
         * argument, so the two requests may get different action ids for the same device type.
         */
        fun create(device: HouseDeviceModel) = DeviceTelemetryCommand(
            serial = device.deviceIdentifier,
            timestamp = DateTime.epochUnixNow(),
            actionId = device.type.toActionId(true).value
        )
    }
}
