/*
 * Builds a serializable dryer request for a house device. The payload set on the base request
 * carries the device identifier, an on/off flag and a duration given in seconds.
 */
package com.garranex.mobile.core.api.internal.requests.device.remote.control.modes

import com.garranex.mobile.core.api.internal.base.request.BaseRequest
import com.garranex.mobile.core.api.models.house.HouseDeviceModel
import kotlinx.serialization.Serializable

@Serializable
class DryerRequest : BaseRequest() {

    companion object Init {
        fun create(
            device: HouseDeviceModel,
            enable: Boolean,
            durationSeconds: Int,
        ): DryerRequest {
            return DryerRequest().apply {
                // The arguments are passed by position, so their order must match the parameter
                // order of the payload constructor.
                payload = DryerRequestPayload(
                    device.deviceIdentifier,
                    enable,
                    durationSeconds,
                )
            }
        }
    }
}
