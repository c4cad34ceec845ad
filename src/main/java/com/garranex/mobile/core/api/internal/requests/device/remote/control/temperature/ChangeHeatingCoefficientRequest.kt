/*
 * Builds a serializable request for changing a device's heating coefficient, using a companion
 * factory that fills in the request's inherited payload.
 */
package com.garranex.mobile.core.api.internal.requests.device.remote.control.temperature

import com.garranex.mobile.core.api.internal.base.request.BaseRequest
import kotlinx.serialization.Serializable

@Serializable
public class ChangeHeatingCoefficientRequest : BaseRequest() {
    public companion object Init {
        public fun create(deviceIdentifier: String, heatingCoefficient: Double): ChangeHeatingCoefficientRequest {
            return ChangeHeatingCoefficientRequest()
                .apply {
                    // The deviceIdentifier argument is stored as the payload's serialNumber, and
                    // the coefficient is passed through unchanged.
                    payload = ChangeHeatingCoefficientRequestPayload(
                        serialNumber = deviceIdentifier,
                        coefficient = heatingCoefficient
                    )
                }
        }
    }
}
