/*
 * Turns the JSON text of a standby mode-change answer into a ChangeModeResponse through the shared
 * JsonConvert codec, on Dispatchers.Default.
 */
package com.garranex.mobile.core.api.client.device.control.common

import com.garranex.mobile.core.api.internal.requests.device.remote.control.ChangeModeResponse
import com.garranex.mobile.core.providers.extensions.JsonConvert

/**
 * A null deserialization result throws NullPointerException, so callers never receive null.
 */
internal suspend fun decodeStandbyChangeModeResponse(objectString: String): ChangeModeResponse {
    // Text that does not match the model throws from the decoder.
    return JsonConvert.deserializeAsync<ChangeModeResponse>(objectString)!!
}
