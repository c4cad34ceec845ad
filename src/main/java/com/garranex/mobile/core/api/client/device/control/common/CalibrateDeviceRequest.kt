/*
 * Sends a calibrate command for one device, with the set flag as the value to apply. The command
 * goes either as an HTTP POST or through a device client, as the two overrides of
 * HouseRequestRouterContext. The remote path brackets the call with bus messages and returns the
 * server's accepted flag. The local path hands the device reply to a callback.
 */
package com.garranex.mobile.core.api.client.device.control.common

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.fuel.coroutines.awaitStringResponse
import com.garranex.mobile.core.api.internal.requests.device.remote.control.ChangeModeResponse
import com.garranex.mobile.core.api.internal.requests.device.remote.control.modes.CalibrateRequest
import com.garranex.mobile.core.api.internal.requests.device.local.control.modes.CalibrateRequest as LocalCalibrateRequest
import com.garranex.mobile.core.api.models.house.HouseDeviceModel
import com.garranex.mobile.core.network.models.HouseRequestRouterContext
import com.garranex.mobile.core.providers.common.messagebus.messages.AsyncRequestFinishedMessage
import com.garranex.mobile.core.providers.common.messagebus.messages.AsyncRequestStartedMessage
import com.garranex.mobile.core.providers.connection.clients.IDeviceClient
import com.garranex.mobile.core.providers.extensions.JsonConvert
import com.garranex.mobile.core.providers.extensions.JsonConvertDeserializeConfig
import com.garranex.mobile.core.providers.http.HttpClient
import com.garranex.mobile.core.api.internal.requests.device.local.LocalResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * A null secondsTimeout falls back to the service's defaultSecondsTimeout, while the retry count
 * always comes from the service.
 */
class CalibrateDeviceRequest(private val device: HouseDeviceModel,
                             secondsTimeout: Int?,
                             service: GarraNexHouseDeviceCommonControlService,
                             private val set: Boolean): HouseRequestRouterContext<Boolean>(device.deviceIdentifier, secondsTimeout?: service.defaultSecondsTimeout, service.defaultRetryCount) {
    override suspend fun onRemote(client: HttpClient): Boolean {
        val path = "house-device-control/common/calibrate"
        val body = JsonConvert.serializeAsync(
            CalibrateRequest.Init.create(
                device = device,
                enable = set
            )
        )
        val request = client.withDefaults(
            client.client.post(path)
        )
            .jsonBody(body)

        val bus = client.bus
        try {
            // Posted inside the try so that the finally block pairs it with a finished message,
            // even when the request or decoding throws.
            bus.post(AsyncRequestStartedMessage())
            val (_, _, result) = request.awaitStringResponse()
            // Decoding runs on Dispatchers.Default. A body that does not match ChangeModeResponse
            // throws a serialization error rather than a FuelError, so it skips handleError.
            val response = withContext(Dispatchers.Default) {
                Json(builderAction = JsonConvertDeserializeConfig).decodeFromString<ChangeModeResponse>(result)
            }

            return response.payload.accepted
        } catch (e: FuelError) {
            // Network failures go to the client's handler and are then rethrown, so the caller
            // still sees them.
            client.handleError(e)
            throw e
        } finally {
            bus.post(AsyncRequestFinishedMessage())
        }
    }

    override suspend fun onLocal(client: IDeviceClient, reportCallback: suspend (LocalResponse) -> Unit): Boolean {
        val configuration = LocalCalibrateRequest.Init.create(
            device = device,
            set = set
        )

        val response = client.send(configuration)
        reportCallback(response)

        // The result is true whatever the local response holds; its content reaches the caller
        // only through reportCallback.
        return true
    }
}
