/*
 * Switches parental control on or off for one house device, either through the HTTP API or over a
 * direct device connection. Both paths build their request from the same device and enabled flag;
 * the remote one returns the server's accepted flag, the local one hands the device reply to a
 * callback.
 */
package com.garranex.mobile.core.api.client.device.control.common

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.fuel.coroutines.awaitStringResponse
import com.garranex.mobile.core.api.internal.requests.device.local.ILocalRequest
import com.garranex.mobile.core.api.internal.requests.device.local.LocalResponse
import com.garranex.mobile.core.api.internal.requests.device.remote.control.ChangeModeResponse
import com.garranex.mobile.core.api.internal.requests.device.remote.control.modes.ParentalControlRequest
import com.garranex.mobile.core.api.internal.requests.device.local.control.modes.ParentalControlRequest as LocalParentalControlRequest
import com.garranex.mobile.core.api.models.house.HouseDeviceModel
import com.garranex.mobile.core.network.models.HouseRequestRouterContext
import com.garranex.mobile.core.providers.common.messagebus.messages.AsyncRequestFinishedMessage
import com.garranex.mobile.core.providers.common.messagebus.messages.AsyncRequestStartedMessage
import com.garranex.mobile.core.providers.connection.clients.IDeviceClient
import com.garranex.mobile.core.providers.extensions.JsonConvert
import com.garranex.mobile.core.providers.http.HttpClient

/**
 * A null timeoutSeconds falls back to the service's default timeout; the retry count always comes
 * from the service.
 */
class GarraNexHouseDeviceCommonControlServiceParentalControlRequest(
    private val device: HouseDeviceModel,
    timeoutSeconds: Int?,
    service: GarraNexHouseDeviceCommonControlService,
    private val enabled: Boolean
): HouseRequestRouterContext<Boolean>(device.deviceIdentifier, timeoutSeconds ?: service.defaultSecondsTimeout, service.defaultRetryCount) {
    override suspend fun onRemote(client: HttpClient): Boolean {
        val requestByte = ParentalControlRequest.create(device, enabled)
        val requestJson = JsonConvert.serializeAsync(requestByte)
        val httpRequest = client.withDefaults(client.client.post("house-device-control/common/parental-control"))
            .jsonBody(requestJson)
        val bus = client.bus

        // The bus is told when the request starts and always when it ends; Fuel errors go to the client first
        try {
            bus.post(AsyncRequestStartedMessage())
            val (_, _, responseString) = httpRequest.awaitStringResponse()
            // A null deserialization result makes the !! below throw NullPointerException, which
            // the FuelError handler does not catch, though the finally block still runs.
            val remoteResponse = JsonConvert.deserializeAsync<ChangeModeResponse>(responseString)

            return remoteResponse!!.payload.accepted
        } catch (e: FuelError) {
            client.handleError(e)
            // Rethrown after handleError so the caller still sees the failure.
            throw e
        } finally {
            bus.post(AsyncRequestFinishedMessage())
        }
    }

    override suspend fun onLocal(
        client: IDeviceClient,
        reportCallback: suspend (LocalResponse) -> Unit
    ): Boolean {
        val requestByte: ILocalRequest = LocalParentalControlRequest.create(device, enabled)
        val remoteResponse = client.send(requestByte)
        // The device's reply is passed on unchecked; the return value does not depend on it.
        reportCallback(remoteResponse)

        // True only means the command was sent without throwing; an exception from send or the
        // callback propagates instead.
        return true
    }
}
