/*
 * Builds a serializable request that turns standby on or off for one device, in the same way as
 * the parental control request but with a standby payload.
 */
package com.garranex.mobile.core.api.internal.requests.device.remote.control.modes

import com.garranex.mobile.core.api.internal.base.request.BaseRequest
import com.garranex.mobile.core.api.models.house.HouseDeviceModel
import kotlinx.serialization.Serializable

@Serializable
class StandbyRequest : BaseRequest() {

    companion object Init {

        fun create(
            device: HouseDeviceModel,
            enable: Boolean
        ): StandbyRequest {
            val payload = StandbyRequestPayload(
                serialNumber = device.deviceIdentifier,
                enable = enable
            )

            return StandbyRequest().apply {
                // Qualified with this, since inside apply the bare name would resolve to the local
                // val.
                this.payload = payload
            }
        }
    }
}
