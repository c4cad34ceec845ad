/*
 * Serializable IPayload holding a serial number, an enable flag and a duration in seconds.
 */
package com.garranex.mobile.core.api.internal.requests.device.remote.control.modes

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

@Serializable
data class DryerRequestPayload(
    val serialNumber: String,
    val enable: Boolean,
    val durationSeconds: Int
) : IPayload
