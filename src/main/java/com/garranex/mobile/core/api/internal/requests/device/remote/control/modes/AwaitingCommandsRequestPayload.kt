/*
 * Holds the single serialNumber field that AwaitingCommandsRequest.create fills from a device
 * identifier, for kotlinx serialization.
 */
package com.garranex.mobile.core.api.internal.requests.device.remote.control.modes

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

@Serializable
internal data class AwaitingCommandsRequestPayload(
    val serialNumber: String
) : IPayload
