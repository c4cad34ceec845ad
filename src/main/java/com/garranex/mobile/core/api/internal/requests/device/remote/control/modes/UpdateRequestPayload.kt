/*
 * Serializable payload that UpdateRequest.create fills with the target device's serial number.
 */
package com.garranex.mobile.core.api.internal.requests.device.remote.control.modes

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

@Serializable
internal data class UpdateRequestPayload(
    val serialNumber: String,
) : IPayload
