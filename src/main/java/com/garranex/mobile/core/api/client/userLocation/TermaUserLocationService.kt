/*
 * Sends the user's location and a tracking-allowed flag to a backend over HTTP, each public call
 * launching a coroutine on the IO dispatcher and returning at once. Both public methods build a
 * request model and pass it to sendRequest, which serializes it to JSON, PUTs it, and wraps the
 * call in started and finished bus messages. Failures are only logged, so callers never receive a
 * result or an error.
 */
package com.garranex.mobile.core.api.client.userLocation

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.fuel.coroutines.awaitStringResponse
import com.garranex.mobile.core.api.internal.base.request.BaseRequest
import com.garranex.mobile.core.api.internal.requests.EmptyResponse
import com.garranex.mobile.core.api.internal.requests.location.AllowTrackingRequest
import com.garranex.mobile.core.api.internal.requests.location.UpdateUserLocationRequest
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import com.garranex.mobile.core.providers.common.messagebus.messages.AsyncRequestFinishedMessage
import com.garranex.mobile.core.providers.common.messagebus.messages.AsyncRequestStartedMessage
import com.garranex.mobile.core.providers.extensions.JsonConvert
import com.garranex.mobile.core.providers.http.HttpClient
import com.garranex.mobile.core.providers.http.HttpClientConnector
import com.garranex.mobile.core.providers.http.HttpClientFactory
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TermaUserLocationService: ITermaUserLocationService {
    override fun updateUserLocation(latitude: Double, longitude: Double) {
        CoroutineScope(handler + Dispatchers.IO).launch {
            try {
                // When this check fails, the update is dropped rather than retried, and the log
                // message still reports success.
                if (HttpClientConnector.hasInternetConnected(2500)) {
                    val userLocationRequest = UpdateUserLocationRequest.create(latitude, longitude)
                    sendRequest(endpoint, userLocationRequest)
                    logger.debug("User location updated successfully")
                } else {
                    logger.debug("User location updated successfully, skipped - no internet...")
                }
            } catch (e: Throwable) {
                // Catching Throwable means a FuelError rethrown by sendRequest ends up here as a
                // debug log.
                logger.debug("User location failed: ${e.message}")
            }
        }
    }

    override fun allowLocationTracking(allow: Boolean) {
        // Unlike updateUserLocation, this method skips the connectivity check and sends the
        // request unconditionally.
        CoroutineScope(handler + Dispatchers.IO).launch {
            try {
                val allowTrackingRequest = AllowTrackingRequest.create(allow)
                sendRequest("$endpoint/allow", allowTrackingRequest)
                logger.debug("User allowed location tracking flag set successfully")
            } catch (e: Throwable) {
                logger.debug("User allowed location tracking flag failed: ${e.message}")
            }
        }
    }

    private val logger: ILogger = ServiceProvider.getLogger(TermaUserLocationService::class)
    private val client: HttpClient = HttpClientFactory.create { logger.debug("Http request error. ${it.issue}") }
    /**
     * This is a relative path; allowLocationTracking appends "/allow" to it.
     */
    private val endpoint = "user-location"

    // PUTs the serialized model as JSON and parses the reply as an EmptyResponse
    private suspend fun sendRequest(endpoint: String, model: BaseRequest): EmptyResponse {

        // Serialization runs before the try block, so if it fails, neither bus message is posted.
        val body = JsonConvert.serializeAsync(model)

        val request = client.withDefaults(client.client.put(endpoint)).jsonBody(body)

        try {
            client.bus.post(AsyncRequestStartedMessage())

            // Only the body string is kept, and the status is not inspected here.
            val (_, _, result) = request.awaitStringResponse()

            // The !! turns a null result into a NullPointerException; because that is not a
            // FuelError, it skips handleError but still runs finally.
            return JsonConvert.deserializeAsync<EmptyResponse>(result)!!
        } catch (e: FuelError) {
            client.handleError(e)
            throw e
        } finally {
            // Running in finally pairs every started message with a finished one, even when the
            // request fails.
            client.bus.post(AsyncRequestFinishedMessage())
        }
    }

    /**
     * This handler is added to each launched scope, but it only sees exceptions that escape those
     * try blocks.
     */
    private val handler = CoroutineExceptionHandler { _, exception ->
        logger.debug("TermaUserLocationService:: Caught $exception")
    }
}
