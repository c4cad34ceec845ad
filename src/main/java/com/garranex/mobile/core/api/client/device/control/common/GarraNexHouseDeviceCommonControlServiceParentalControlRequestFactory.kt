/*
 * Wraps a parental-control change for one device in a no-argument factory, so each call yields a
 * new HouseRequestRouterContext<Boolean> instead of one shared request.
 */
package com.garranex.mobile.core.api.client.device.control.common

import com.garranex.mobile.core.api.models.house.HouseDeviceModel
import com.garranex.mobile.core.network.models.HouseRequestRouterContext

/**
 * set becomes the request's enabled flag and secondsTimeout its timeoutSeconds; only the names
 * change on the way through.
 */
internal class GarraNexHouseDeviceCommonControlServiceParentalControlRequestFactory(
    private val device: HouseDeviceModel,
    private val secondsTimeout: Int?,
    private val service: GarraNexHouseDeviceCommonControlService,
    private val set: Boolean,
) : () -> HouseRequestRouterContext<Boolean> {
    /**
     * Each call builds a new request from the same captured arguments. A null secondsTimeout is
     * passed through unchanged.
     */
    override fun invoke() = GarraNexHouseDeviceCommonControlServiceParentalControlRequest (
        device = device,
        timeoutSeconds = secondsTimeout,
        service = service,
        enabled = set
    )
}
