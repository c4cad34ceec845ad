package com.garranex.mobile.core.api.client.device.control.common

import com.garranex.mobile.core.api.models.house.HouseDeviceModel
import com.garranex.mobile.core.network.models.HouseRequestRouterContext

/**
 * Each invocation builds a new GarraNexHouseDeviceCommonControlServiceExitManualModeRequest from the captured device, timeout and
 * service, so every caller gets its own request context.
 */
internal class ExitManualModeRequestFactory(
    private val device: HouseDeviceModel,
    private val secondsTimeout: Int?,
    private val service: GarraNexHouseDeviceCommonControlService
) : () -> HouseRequestRouterContext<Boolean> {
    override fun invoke(): HouseRequestRouterContext<Boolean> =
        GarraNexHouseDeviceCommonControlServiceExitManualModeRequest(device, secondsTimeout, service)
}
