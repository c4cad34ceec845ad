/*
 * Serializable body of a calibration request, holding the device serial number and whether
 * calibration is enabled.
 */
package com.garranex.mobile.core.api.internal.requests.device.remote.control.modes

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

@Serializable
internal data class CalibrateRequestPayload(
    val serialNumber: String,
    val enable: Boolean,
) : IPayload {
    companion object;
}
