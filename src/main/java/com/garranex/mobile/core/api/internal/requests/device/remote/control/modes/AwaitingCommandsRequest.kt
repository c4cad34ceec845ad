/*
 * Builds a serializable request for a house device: the companion's create method constructs the
 * request, then sets the inherited payload property from the device's identifier.
 */
package com.garranex.mobile.core.api.internal.requests.device.remote.control.modes

import com.garranex.mobile.core.api.internal.base.request.BaseRequest
import com.garranex.mobile.core.api.models.house.HouseDeviceModel
import kotlinx.serialization.Serializable

@Serializable
class AwaitingCommandsRequest: BaseRequest() {
    companion object Init {
        fun create(device: HouseDeviceModel): AwaitingCommandsRequest {
            return AwaitingCommandsRequest().apply {
                // The model's deviceIdentifier is sent under the field name serialNumber.
                payload = AwaitingCommandsRequestPayload(serialNumber = device.deviceIdentifier)
            }
        }
    }
}
