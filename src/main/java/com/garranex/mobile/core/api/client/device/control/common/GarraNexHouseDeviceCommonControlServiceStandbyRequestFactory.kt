/*
 * Wraps a standby change for one device in a Function0, so a new
 * HouseRequestRouterContext<Boolean> can be built on each call from the same captured arguments.
 */
package com.garranex.mobile.core.api.client.device.control.common

import com.garranex.mobile.core.api.models.house.HouseDeviceModel
import com.garranex.mobile.core.network.models.HouseRequestRouterContext

/**
 * Factory that builds a new standby request on each invoke; a null timeout is passed on so the
 * request falls back to the service default.
 */
internal class GarraNexHouseDeviceCommonControlServiceStandbyRequestFactory(
    private val device: HouseDeviceModel,
    private val secondsTimeout: Int?,
    private val service: GarraNexHouseDeviceCommonControlService,
    private val enabled: Boolean
):
    Function0<HouseRequestRouterContext<Boolean>> {
    override fun invoke(): HouseRequestRouterContext<Boolean> {
        // The standby request names its parameters timeout and set, so secondsTimeout and enabled
        // are mapped onto those names here.
        return GarraNexHouseDeviceCommonControlServiceStandbyRequest(
            device = device,
            timeout = secondsTimeout,
            service = service,
            set = enabled
        )
    }
}
