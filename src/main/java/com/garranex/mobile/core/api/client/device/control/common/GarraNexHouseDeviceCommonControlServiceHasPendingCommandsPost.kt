/*
 * Holds a JSON string and turns it into an AwaitingCommandsResponse when invoked.
 */
package com.garranex.mobile.core.api.client.device.control.common

import com.garranex.mobile.core.api.internal.requests.device.remote.control.modes.AwaitingCommandsResponse
import com.garranex.mobile.core.providers.extensions.JsonConvert

internal class GarraNexHouseDeviceCommonControlServiceHasPendingCommandsPost(
    private val objectString: String,
) {
    /**
     * Parsing is deferred to each call, and the string is not checked at construction.
     */
    suspend operator fun invoke(): AwaitingCommandsResponse = JsonConvert.deserializeAsync(objectString)
}
