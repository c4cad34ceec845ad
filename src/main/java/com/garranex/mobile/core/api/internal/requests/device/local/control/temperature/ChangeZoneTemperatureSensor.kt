/*
 * Builds a serializable local request that tells a device which sensor its zone temperature should
 * be measured through. The companion's create fills serial from the device identifier, takes the
 * timestamp from DateTime.epochUnixNow() and derives actionId from the device type, so callers
 * need only a device model and a sensor value.
 */
package com.garranex.mobile.core.api.internal.requests.device.local.control.temperature

import com.garranex.mobile.core.api.internal.requests.device.local.ILocalRequest
import com.garranex.mobile.core.api.models.house.HouseDeviceModel
import com.garranex.mobile.core.api.models.house.extensions.toActionId
import com.garranex.mobile.core.providers.extensions.DateTime
import kotlinx.serialization.Serializable

// Локальный запрос смены датчика, через который измеряется температура зоны
// Реализует общий интерфейс ILocalRequest для всех локальных запросов
@Serializable
class ChangeZoneTemperatureSensor(
    override val serial: String,            // Серийный номер устройства
    val zoneSensor: String?,                // Выбранный датчик зоны
                                                            override val timestamp: Long,
                                                            override val actionId: Int
) : ILocalRequest {
    companion object Init {
        /**
         * A null zoneSensor is stored as an empty string, so the serialized field always holds a
         * string even though its type allows null.
         */
        fun create(device: HouseDeviceModel, zoneSensor: String?) = ChangeZoneTemperatureSensor(
            serial = device.deviceIdentifier,
            zoneSensor = zoneSensor ?: "",
            timestamp = DateTime.epochUnixNow(),
            actionId = device.type.toActionId().value,
        )
    }
}
