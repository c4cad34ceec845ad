/*
 * Serializable IPayload holding only the serial number that IsRegisterRequest.create puts into its
 * request.
 */
package com.garranex.mobile.core.api.internal.requests.device.remote

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

@Serializable
data class IsRegisterRequestPayload(
    val serialNumber: String
) : IPayload
