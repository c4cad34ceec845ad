/*
 * Builds the serializable local request that sets a device's zone weight to a given heating
 * coefficient. It stamps the request with the device identifier, the value of
 * DateTime.epochUnixNow() and an action id derived from the device type.
 */
package com.garranex.mobile.core.api.internal.requests.device.local.control.temperature

import com.garranex.mobile.core.api.internal.requests.device.local.ILocalRequest
import com.garranex.mobile.core.api.models.house.HouseDeviceModel
import com.garranex.mobile.core.api.models.house.extensions.toActionId
import com.garranex.mobile.core.providers.extensions.DateTime
import kotlinx.serialization.Serializable

@Serializable
class ChangeHeatingCoefficientRequest(
    override val serial: String,
    val zoneWeight: Double,
    override val timestamp: Long,
    override val actionId: Int
) : ILocalRequest {
    companion object Init {
        fun create(device: HouseDeviceModel, heatingCoefficient: Double): ChangeHeatingCoefficientRequest {
            // The coefficient is passed through unchanged and serialized under the zoneWeight
            // property name.
            return ChangeHeatingCoefficientRequest(
                device.deviceIdentifier,
                heatingCoefficient,
                DateTime.epochUnixNow(),
                device.type.toActionId().value
            )
        }
    }
}
