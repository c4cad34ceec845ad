/*
 * Holds the serializable body of a temperature-change response, listing the affected devices as
 * strings.
 */
package com.garranex.mobile.core.api.internal.requests.device.remote.control.temperature

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

@Serializable
data class ChangeTemperatureResponsePayload(
    var affectedDevices: List<String>,
): IPayload
