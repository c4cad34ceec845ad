/*
 * Holds the token and email address sent to confirm an email, serialized with
 * kotlinx.serialization.
 */
package com.garranex.mobile.core.api.internal.requests.auth

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

@Serializable
data class ConfirmEmailRequestPayload(
    var token: String,
    var email: String,
) : IPayload
