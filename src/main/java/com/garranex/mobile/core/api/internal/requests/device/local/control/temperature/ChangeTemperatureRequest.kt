/*
 * Builds the serializable local request that changes a device's set temperature. It copies the
 * mode, the optional timer duration and the temperature from a TemperatureConfiguration, and adds
 * the device identifier, a timestamp from DateTime.epochUnixNow() and an action id derived from
 * the device type.
 */
package com.garranex.mobile.core.api.internal.requests.device.local.control.temperature

import com.garranex.mobile.core.api.internal.requests.device.local.ILocalRequest
import com.garranex.mobile.core.api.models.device.TemperatureConfiguration
import com.garranex.mobile.core.api.models.house.HouseDeviceModel
import com.garranex.mobile.core.api.models.house.extensions.toActionId
import com.garranex.mobile.core.providers.extensions.DateTime
import kotlinx.serialization.Serializable
import kotlin.math.roundToLong

@Serializable
class ChangeTemperatureRequest(
    override val serial: String,
    val manualMode: Int,
    val manualTimer: Long?,
    val setTemperature: Long,
    override val timestamp: Long,
    override val actionId: Int
) : ILocalRequest {

    companion object Init {
        fun create(device: HouseDeviceModel, configuration: TemperatureConfiguration): ChangeTemperatureRequest {
            // manualTimer is taken straight from durationSeconds, so it may be null; a temperature
            // of 21.456 becomes 2145.6 and rounds to 2146.
            return ChangeTemperatureRequest(
                device.deviceIdentifier,
                configuration.changeMode.value.toInt(),
                configuration.durationSeconds,
                // Temperature is sent as a whole number of hundredths
                (configuration.temperature * 100).roundToLong(),
                DateTime.epochUnixNow(),
                device.type.toActionId().value
            )
        }
    }
}
