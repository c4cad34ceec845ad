/*
 * Serializable payload carrying one reason string plus a list of messages, typed as an IPayload.
 */
package com.garranex.mobile.core.api.internal.base.response.errors

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

@Serializable
data class UnexpectedExceptionResponsePayload(
    var reason: String,
    var messages: List<String>
) : IPayload
