/*
 * Holds the arguments for a dryer request, including an optional duration in seconds. It exposes
 * them as a function value returning HouseRequestRouterContext<Boolean>, so a caller can create
 * the request lazily, at the moment it is needed.
 */
package com.garranex.mobile.core.api.client.device.control.common

import com.garranex.mobile.core.api.models.house.HouseDeviceModel
import com.garranex.mobile.core.network.models.HouseRequestRouterContext

internal class DryerRequestProvider(private val device: HouseDeviceModel,
                                    private val secondsTimeout: Int?,
                                    private val service: GarraNexHouseDeviceCommonControlService,
                                    private val set: Boolean,
                                    private val durationSeconds: Int?
): () -> HouseRequestRouterContext<Boolean> {
    /**
     * Each call builds a new DryerHouseRequest; null secondsTimeout and durationSeconds are
     * forwarded unchanged.
     */
    override fun invoke() = DryerHouseRequest(device, secondsTimeout, service, set, durationSeconds)
}
