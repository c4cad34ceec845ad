/*
 * Sends a dryer on/off command with a duration to one house device, either over HTTP through the
 * house-device-control API or directly through a local device client. The inherited router context
 * picks which path runs. The timeout comes from the constructor argument or the service default,
 * and the retry count from the service. Both paths build an Init request from the device, the set
 * flag and the duration.
 */
package com.garranex.mobile.core.api.client.device.control.common

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.fuel.coroutines.awaitStringResponse
import com.garranex.mobile.core.api.internal.requests.device.local.LocalResponse
import com.garranex.mobile.core.api.internal.requests.device.remote.control.ChangeModeResponse
import com.garranex.mobile.core.api.internal.requests.device.remote.control.modes.DryerRequest
import com.garranex.mobile.core.api.models.house.HouseDeviceModel
import com.garranex.mobile.core.network.models.HouseRequestRouterContext
import com.garranex.mobile.core.providers.common.messagebus.messages.AsyncRequestFinishedMessage
import com.garranex.mobile.core.providers.common.messagebus.messages.AsyncRequestStartedMessage
import com.garranex.mobile.core.providers.connection.clients.IDeviceClient
import com.garranex.mobile.core.providers.extensions.JsonConvert
import com.garranex.mobile.core.providers.http.HttpClient

internal class DryerHouseRequest(
    private val device: HouseDeviceModel,
    seconds: Int?,
    service: GarraNexHouseDeviceCommonControlService,
    private val set: Boolean,
    private val durationSeconds: Int?
) : HouseRequestRouterContext<Boolean>(
    deviceIdentifier = device.deviceIdentifier,
    secondsTimeout = seconds ?: service.defaultSecondsTimeout,
    retryCount = service.defaultRetryCount
) {
    /**
     * Fallback duration when durationSeconds is null, so a null duration sends 3600.
     */
    private val defaultTime: Int = 3_600

    override suspend fun onRemote(client: HttpClient): Boolean {
        val requestInit = DryerRequest.Init.create(device, set, durationSeconds ?: defaultTime)
        val body = JsonConvert.serializeAsync(requestInit)
        val request = client.withDefaults(client.client.post("house-device-control/common/dryer"))
            .jsonBody(body)
        val bus = client.bus

        try {
            bus.post(AsyncRequestStartedMessage())

            val (_, _, responseString) = request.awaitStringResponse()

            val response = JsonConvert.deserializeAsync<ChangeModeResponse>(responseString)

            // The result is the server's accepted flag, so a completed HTTP call can still yield
            // false.
            return response.payload.accepted
        } catch (e: FuelError) {
            // Fuel errors go to the client's handler and are then rethrown, so callers still see
            // the failure; other exceptions skip the handler.
            client.handleError(e)
            throw e
        } finally {
            // Posted in finally, so every started message is paired with a finished one, even when
            // the request or deserialization throws.
            bus.post(AsyncRequestFinishedMessage())
        }
    }

    override suspend fun onLocal(
        client: IDeviceClient,
        reportCallback: suspend (response: LocalResponse) -> Unit
    ): Boolean {
        val response = client.send(
            com.garranex.mobile.core.api.internal.requests.device.local.control.modes.DryerRequest
                .Init
                .create(device, set, durationSeconds ?: defaultTime)
        )
        // The local response goes only to the callback, and true is returned whatever that
        // response contains.
        reportCallback(response)
        return true
    }
}
