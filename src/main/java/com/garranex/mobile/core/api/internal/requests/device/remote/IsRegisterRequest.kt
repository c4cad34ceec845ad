/*
 * Wraps one serial number in a serializable request whose payload is set through the companion's
 * create function.
 */
package com.garranex.mobile.core.api.internal.requests.device.remote

import com.garranex.mobile.core.api.internal.base.request.BaseRequest
import kotlinx.serialization.Serializable

@Serializable
class IsRegisterRequest : BaseRequest() {

    companion object Init {

        fun create(serialNumber: String): IsRegisterRequest =
            IsRegisterRequest().apply {

                // The payload field comes from BaseRequest, and the serial number is passed
                // through unchanged, with no checks.
                payload = IsRegisterRequestPayload(serialNumber = serialNumber)
            }
    }
}
