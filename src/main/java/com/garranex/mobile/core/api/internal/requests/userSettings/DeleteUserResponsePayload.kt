/*
 * Holds a single boolean flag, ok, as an IPayload that kotlinx.serialization can encode and
 * decode.
 */
package com.garranex.mobile.core.api.internal.requests.userSettings

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

@Serializable
data class DeleteUserResponsePayload(
    var ok: Boolean
) : IPayload
