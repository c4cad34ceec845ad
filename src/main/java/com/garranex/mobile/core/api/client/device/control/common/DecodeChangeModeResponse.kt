/*
 * Turns the JSON body returned by a mode change call into a ChangeModeResponse, suspending while
 * it parses.
 */
package com.garranex.mobile.core.api.client.device.control.common

import com.garranex.mobile.core.api.internal.requests.device.remote.control.ChangeModeResponse
import com.garranex.mobile.core.providers.extensions.JsonConvert

internal suspend fun decodeChangeModeResponse(objectString: String): ChangeModeResponse {
    return JsonConvert.deserializeAsync<ChangeModeResponse>(objectString)
}
