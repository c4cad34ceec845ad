/*
 * Wraps a locally applied power-capabilities change for one device in a Function0, so its holder
 * can create a new HouseRequestRouterContext<Boolean> on each call from the same captured device,
 * timeout, service and value.
 */
package com.garranex.mobile.core.api.client.device.control.common

import com.garranex.mobile.core.api.models.house.HouseDeviceModel
import com.garranex.mobile.core.network.models.HouseRequestRouterContext

/**
 * Factory that builds a new power-capabilities request on each invoke from the captured arguments;
 * a null timeout is passed on unchanged so the request applies the service default.
 */
internal class GarraNexHouseDeviceCommonControlServicePowerCapabilitiesLocallyRequestFactory(
    private val device: HouseDeviceModel,
    private val secondsTimeout: Int?,
    private val service: GarraNexHouseDeviceCommonControlService,
    private val value: Int
):
    Function0<HouseRequestRouterContext<Boolean>> {
    /**
     * Nothing is kept between calls, so two invokes give two separate request objects with equal
     * arguments.
     */
    override fun invoke(): HouseRequestRouterContext<Boolean> {
        // secondsTimeout is renamed to timeoutSeconds; value passes through as is.
        return GarraNexHouseDeviceCommonControlServicePowerCapabilitiesLocallyRequest(
            device = device,
            timeoutSeconds = secondsTimeout,
            service = service,
            value = value
        )
    }
}
