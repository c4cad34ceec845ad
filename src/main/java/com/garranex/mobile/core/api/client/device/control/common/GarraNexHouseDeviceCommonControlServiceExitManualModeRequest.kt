/*
 * Exits manual mode on one house device, either over HTTP or through a direct device client, as
 * chosen by the HouseRequestRouterContext base. onRemote posts the serialized request and returns
 * the reply's accepted flag. onLocal sends the local request and passes the raw response to the
 * caller's callback.
 */
package com.garranex.mobile.core.api.client.device.control.common

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.fuel.coroutines.awaitStringResponse
import com.garranex.mobile.core.api.internal.requests.device.local.LocalResponse
import com.garranex.mobile.core.api.internal.requests.device.remote.control.ChangeModeResponse
import com.garranex.mobile.core.api.internal.requests.device.remote.control.modes.ExitManualModeRequest
import com.garranex.mobile.core.api.internal.requests.device.local.control.modes.ExitManualModeRequest as LocalExitManualModeRequest
import com.garranex.mobile.core.api.models.house.HouseDeviceModel
import com.garranex.mobile.core.network.models.HouseRequestRouterContext
import com.garranex.mobile.core.providers.common.messagebus.messages.AsyncRequestFinishedMessage
import com.garranex.mobile.core.providers.common.messagebus.messages.AsyncRequestStartedMessage
import com.garranex.mobile.core.providers.connection.clients.IDeviceClient
import com.garranex.mobile.core.providers.extensions.JsonConvert
import com.garranex.mobile.core.providers.http.HttpClient

/**
 * A null secondsTimeout falls back to the service default, while the retry count always comes from
 * the service.
 */
class GarraNexHouseDeviceCommonControlServiceExitManualModeRequest(private val device: HouseDeviceModel, secondsTimeout: Int?, service: GarraNexHouseDeviceCommonControlService)
    : HouseRequestRouterContext<Boolean>(device.deviceIdentifier, secondsTimeout ?: service.defaultSecondsTimeout, service.defaultRetryCount) {
    override suspend fun onRemote(client: HttpClient): Boolean {
        val request = ExitManualModeRequest.Init.create(device)
        val path = "house-device-control/common/exit-manual-mode"
        val body = JsonConvert.serializeAsync(request)
        val httpRequest = client.withDefaults(client.client.post(path)).jsonBody(body)

        // Started/finished messages bracket the HTTP call on the message bus
        val bus = client.bus
        try {
            bus.post(AsyncRequestStartedMessage())
            val response = httpRequest.awaitStringResponse()

            // response.third is the body string of the request, response and body triple that Fuel
            // returns.
            val result : ChangeModeResponse? = JsonConvert.deserializeAsync(response.third)
            // A null parse result throws NullPointerException here, which is not a FuelError, so
            // handleError is skipped but the finished message is still posted.
            return result!!.payload.accepted
        } catch (e: FuelError) {
            client.handleError(e)
            // The error is rethrown after handleError, so callers still see the failure.
            throw e
        } finally {
            // This runs on success and on every failure, so each started message gets a matching
            // finished one.
            bus.post(AsyncRequestFinishedMessage())
        }
    }

    override suspend fun onLocal(client: IDeviceClient, reportCallback: suspend (LocalResponse) -> Unit): Boolean {
        val request = LocalExitManualModeRequest.Init.create(device)

        val res = client.send(request)

        reportCallback(res)

        // This returns true whatever res holds, so the device's answer reaches the caller only
        // through reportCallback.
        return true
    }
}
