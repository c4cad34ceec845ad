/*
 * Serializable request payload that carries a device serial number and a flag to enable or disable
 * standby.
 */
package com.garranex.mobile.core.api.internal.requests.device.remote.control.modes

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

@Serializable
internal data class StandbyRequestPayload(
    val serialNumber: String,
    val enable: Boolean,
) : IPayload
