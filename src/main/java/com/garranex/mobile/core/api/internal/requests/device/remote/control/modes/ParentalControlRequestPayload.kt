/*
 * Serializable body of the parental control request: the device identifier, sent as serialNumber,
 * plus the on or off flag.
 */
package com.garranex.mobile.core.api.internal.requests.device.remote.control.modes

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

@Serializable
data class ParentalControlRequestPayload(
    val serialNumber: String,
    val enable: Boolean
) : IPayload
