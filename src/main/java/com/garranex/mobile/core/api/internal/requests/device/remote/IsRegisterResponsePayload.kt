/*
 * Serializable payload holding a single boolean, ok, decoded from the field of that name.
 */
package com.garranex.mobile.core.api.internal.requests.device.remote

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

@Serializable
data class IsRegisterResponsePayload(
    val ok: Boolean,
) : IPayload
