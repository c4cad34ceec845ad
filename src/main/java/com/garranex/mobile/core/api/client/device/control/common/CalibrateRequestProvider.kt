/*
 * Holds the arguments for a calibrate request and, as a function value, builds a new
 * CalibrateDeviceRequest from them on every invoke, so the timeout default is applied only then.
 */
package com.garranex.mobile.core.api.client.device.control.common

import com.garranex.mobile.core.api.models.house.HouseDeviceModel
import com.garranex.mobile.core.network.models.HouseRequestRouterContext

internal class CalibrateRequestProvider(private val device: HouseDeviceModel,
                                        private val secondsTimeout: Int?,
                                        private val service: GarraNexHouseDeviceCommonControlService,
                                        private val set: Boolean): () -> HouseRequestRouterContext<Boolean> {
    override fun invoke() = CalibrateDeviceRequest(device, secondsTimeout, service, set)
}
