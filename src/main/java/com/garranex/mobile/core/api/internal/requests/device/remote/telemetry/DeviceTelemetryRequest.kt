/*
 * Builds a serializable telemetry request for one serial number by creating an empty request and
 * then setting its inherited payload field.
 */
package com.garranex.mobile.core.api.internal.requests.device.remote.telemetry

import com.garranex.mobile.core.api.internal.IPayload
import com.garranex.mobile.core.api.internal.base.request.BaseRequest
import kotlinx.serialization.Serializable

@Serializable
class DeviceTelemetryRequest: BaseRequest() {
    companion object Init {
        fun create(
            serialNumber: String
        ): DeviceTelemetryRequest {
            val doc = DeviceTelemetryRequest()
            // The serial number is wrapped in DeviceTelemetryRequestPayload so that it is
            // serialized through the payload field.
            doc.payload = DeviceTelemetryRequestPayload(serialNumber = serialNumber)

            return doc
        }
    }
}
