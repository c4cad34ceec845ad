/*
 * Serializable payload of an email confirmation response, holding a single ok flag.
 */
package com.garranex.mobile.core.api.internal.requests.auth

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

@Serializable
class ConfirmEmailResponsePayload(
    val ok: Boolean
) : IPayload
