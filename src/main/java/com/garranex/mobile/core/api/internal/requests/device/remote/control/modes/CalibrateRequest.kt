/*
 * Builds a serializable calibration request for a house device. Its `create` method starts a new
 * request and fills the inherited payload with the device's identifier and an on/off flag.
 */
package com.garranex.mobile.core.api.internal.requests.device.remote.control.modes

import com.garranex.mobile.core.api.internal.base.request.BaseRequest
import com.garranex.mobile.core.api.models.house.HouseDeviceModel
import kotlinx.serialization.Serializable

@Serializable
class CalibrateRequest : BaseRequest() {

    companion object Init {
        fun create(
            device: HouseDeviceModel,
            enable: Boolean,
        ): CalibrateRequest {
            return CalibrateRequest().apply {
                // The device's `deviceIdentifier` is sent under the field name `serialNumber`.
                payload = CalibrateRequestPayload(
                    serialNumber = device.deviceIdentifier,
                    enable = enable,
                )
            }
        }
    }
}
