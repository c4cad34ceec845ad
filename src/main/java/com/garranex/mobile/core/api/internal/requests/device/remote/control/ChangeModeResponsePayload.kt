/*
 * Serializable body of a mode-change reply, holding only the accepted flag.
 */
package com.garranex.mobile.core.api.internal.requests.device.remote.control

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

@Serializable
internal data class ChangeModeResponsePayload(
    var accepted: Boolean
) : IPayload
