package com.garranex.mobile.core.api.internal.requests.device.remote.control.modes

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

/**
 * awaitingCommandsCount has no default, so decoding fails if the body omits it.
 */
@Serializable
internal data class AwaitingCommandsResponsePayload(
    var awaitingCommandsCount: Int
) : IPayload
