/*
 * Holds a JSON string and parses it into a ChangeModeResponse when invoked.
 */
package com.garranex.mobile.core.api.client.device.control.common

import com.garranex.mobile.core.api.internal.requests.device.remote.control.ChangeModeResponse
import com.garranex.mobile.core.providers.extensions.JsonConvert

internal class GarraNexHouseDeviceCommonControlServiceParentalControlRequestOnRemotePost(private val objectString: String) {
    /**
     * Each invoke call parses the stored string again, and nothing is cached.
     */
    suspend operator fun invoke(): ChangeModeResponse = JsonConvert.deserializeAsync(objectString)
}
