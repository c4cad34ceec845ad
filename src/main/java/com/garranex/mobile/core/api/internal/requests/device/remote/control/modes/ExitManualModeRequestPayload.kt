/*
 * Serializable IPayload used by ExitManualModeRequest, holding only the device's serial number.
 */
package com.garranex.mobile.core.api.internal.requests.device.remote.control.modes

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

@Serializable
data class ExitManualModeRequestPayload(
    val serialNumber: String
) : IPayload
