/*
 * Sends a power capabilities command carrying an integer value to one house device over a direct
 * device connection. Only onLocal is overridden here, and an extra true goes to the router base
 * constructor beside the identifier, timeout and retry count.
 */
package com.garranex.mobile.core.api.client.device.control.common

import com.garranex.mobile.core.api.internal.requests.device.local.ILocalRequest
import com.garranex.mobile.core.api.internal.requests.device.local.LocalResponse
import com.garranex.mobile.core.api.internal.requests.device.local.control.PowerCapabilitiesCommand
import com.garranex.mobile.core.api.models.house.HouseDeviceModel
import com.garranex.mobile.core.network.models.HouseRequestRouterContext
import com.garranex.mobile.core.providers.connection.clients.IDeviceClient

class GarraNexHouseDeviceCommonControlServicePowerCapabilitiesLocallyRequest(
    private val device: HouseDeviceModel,
    timeoutSeconds: Int?,
    service: GarraNexHouseDeviceCommonControlService,
    private val value: Int
): HouseRequestRouterContext<Boolean>(device.deviceIdentifier, timeoutSeconds ?: service.defaultSecondsTimeout, service.defaultRetryCount, true) {
    override suspend fun onLocal(
        client: IDeviceClient,
        reportCallback: suspend (LocalResponse) -> Unit
    ): Boolean {
        val requestByte: ILocalRequest = PowerCapabilitiesCommand.create(device, value)
        val remoteResponse = client.send(requestByte)
        reportCallback(remoteResponse)

        // Returns true once send and the callback finish; the device reply itself is only
        // forwarded to reportCallback.
        return true
    }
}
