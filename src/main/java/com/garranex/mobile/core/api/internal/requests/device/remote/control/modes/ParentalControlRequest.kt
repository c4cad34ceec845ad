/*
 * Builds a serializable request that turns parental control on or off for one device, with the
 * device identifier and the flag wrapped in a payload stored on the base request.
 */
package com.garranex.mobile.core.api.internal.requests.device.remote.control.modes

import com.garranex.mobile.core.api.internal.base.request.BaseRequest
import com.garranex.mobile.core.api.models.house.HouseDeviceModel
import kotlinx.serialization.Serializable

@Serializable
class ParentalControlRequest : BaseRequest() {

    companion object Init {

        fun create(
            device: HouseDeviceModel,
            enable: Boolean
        ): ParentalControlRequest {
            val payload = ParentalControlRequestPayload(
                serialNumber = device.deviceIdentifier,
                enable = enable
            )

            return ParentalControlRequest().apply {
                // Qualified with this, since the bare name would resolve to the local val.
                this.payload = payload
            }
        }
    }
}
