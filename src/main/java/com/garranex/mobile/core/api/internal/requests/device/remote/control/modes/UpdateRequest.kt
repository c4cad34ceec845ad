/*
 * Builds an update request for a house device by wrapping the device's identifier in an
 * UpdateRequestPayload and setting it as the payload inherited from BaseRequest.
 */
package com.garranex.mobile.core.api.internal.requests.device.remote.control.modes

import com.garranex.mobile.core.api.internal.IPayload
import com.garranex.mobile.core.api.internal.base.request.BaseRequest
import com.garranex.mobile.core.api.models.house.HouseDeviceModel
import kotlinx.serialization.Serializable

@Serializable
internal class UpdateRequest: BaseRequest() {

    companion object Init {

        /**
         * Create update request for the given device
         */
        fun create(device: HouseDeviceModel): UpdateRequest {
            return UpdateRequest().apply {
                // The device's deviceIdentifier is sent in the payload's serialNumber field.
                this.payload = UpdateRequestPayload(device.deviceIdentifier)
            }
        }
    }
}
