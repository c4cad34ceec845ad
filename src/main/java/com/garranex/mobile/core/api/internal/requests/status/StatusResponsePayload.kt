/*
 * Payload for a status reply, with one mutable status string; being internal, it is visible only
 * within this module.
 */
package com.garranex.mobile.core.api.internal.requests.status

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

@Serializable
internal data class StatusResponsePayload(
    var status: String
) : IPayload
