/*
 * Sends a standby on or off command, chosen by set, to one house device by either of the two
 * routes HouseRequestRouterContext declares. The remote route serializes a StandbyRequest, posts
 * it as JSON, decodes the reply with decodeChangeModeResponse and returns its accepted flag.
 * Started and finished bus messages bracket that call. The local route sends the local
 * StandbyRequest variant through the device client and hands the response to the caller's
 * callback.
 */
package com.garranex.mobile.core.api.client.device.control.common

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.fuel.coroutines.awaitStringResponse
import com.garranex.mobile.core.api.internal.base.request.BaseRequest
import com.garranex.mobile.core.api.internal.requests.device.local.LocalResponse
import com.garranex.mobile.core.api.internal.requests.device.remote.control.modes.StandbyRequest
import com.garranex.mobile.core.api.models.house.HouseDeviceModel
import com.garranex.mobile.core.network.models.HouseRequestRouterContext
import com.garranex.mobile.core.providers.common.messagebus.messages.AsyncRequestFinishedMessage
import com.garranex.mobile.core.providers.common.messagebus.messages.AsyncRequestStartedMessage
import com.garranex.mobile.core.providers.connection.clients.IDeviceClient
import com.garranex.mobile.core.providers.extensions.JsonConvert
import com.garranex.mobile.core.providers.http.HttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.garranex.mobile.core.api.internal.requests.device.local.control.modes.StandbyRequest as LocalStandbyRequest

/**
 * A null timeout falls back to the service's defaultSecondsTimeout, while the retry count always
 * comes from the service.
 */
class GarraNexHouseDeviceCommonControlServiceStandbyRequest(
    private val device: HouseDeviceModel,
    timeout: Int?,
    service: GarraNexHouseDeviceCommonControlService,
    private val set: Boolean
) : HouseRequestRouterContext<Boolean>(
    device.deviceIdentifier,
    timeout ?: service.defaultSecondsTimeout,
    service.defaultRetryCount
) {
    override suspend fun onRemote(
        client: HttpClient
    ): Boolean {
        val initializer = StandbyRequest.Init.create(
            device,
            set
        )
        val url = "house-device-control/common/standby"

        val data = JsonConvert.serializeAsync<BaseRequest>(initializer)

        val request = client.withDefaults(client.client.post(url))
            .jsonBody(data)

        val messageBus = client.bus
        try {
            messageBus.post(AsyncRequestStartedMessage())

            // The await runs on the IO dispatcher, and third takes the body string from Fuel's
            // request, response and body triple.
            val result = withContext(Dispatchers.IO) {
                request.awaitStringResponse()
            }.third

            val response = decodeChangeModeResponse(result)

            // The payload's accepted flag becomes the result of this request.
            return response.payload.accepted
        }
        catch (error: FuelError) {
            // Fuel errors go to the client's handler and are then rethrown, so the caller still
            // sees the failure and the finally block still runs.
            client.handleError(error)
            throw error
        }
        finally {
            // Always signal the end of the request, whether it succeeded or not
            messageBus.post(AsyncRequestFinishedMessage())
        }
    }

    override suspend fun onLocal(
        client: IDeviceClient,
        reportCallback: suspend (LocalResponse) -> Unit
    ): Boolean {
        val initializer = LocalStandbyRequest.Init.create(
            device, set)

        val response = client.send(initializer)
        // The raw local response reaches the caller only through reportCallback.
        reportCallback(response)

        return true
    }
}
