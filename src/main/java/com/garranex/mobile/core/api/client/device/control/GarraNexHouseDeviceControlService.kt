/*
 * Asks the house-device policy endpoint whether a device identifier is already registered, and
 * exposes temperature and common control services resolved from the service container. The check
 * serializes a request and posts it as JSON through a client from HttpClientFactory. It announces
 * the request's start and end on the client's bus and reads the ok flag from the deserialized
 * response. Every failure path ends in the outer catch, so callers get false rather than an
 * exception.
 */
package com.garranex.mobile.core.api.client.device.control

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.fuel.coroutines.awaitStringResponse
import com.garranex.mobile.core.api.client.device.control.common.IGarraNexHouseDeviceCommonControlService
import com.garranex.mobile.core.api.client.device.control.temperature.IGarraNexHouseDeviceTemperatureControlService
import com.garranex.mobile.core.api.internal.requests.device.remote.IsRegisterRequest
import com.garranex.mobile.core.api.internal.requests.device.remote.IsRegisterResponse
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import com.garranex.mobile.core.providers.common.messagebus.messages.AsyncRequestFinishedMessage
import com.garranex.mobile.core.providers.common.messagebus.messages.AsyncRequestStartedMessage
import com.garranex.mobile.core.providers.extensions.JsonConvert
import com.garranex.mobile.core.providers.http.HttpClientFactory
import com.garranex.mobile.core.providers.http.interceptors.ResponseInterceptor
import org.kodein.di.generic.instance

/**
 * Contains common functions for house device
 */
class GarraNexHouseDeviceControlService : IGarraNexHouseDeviceControlService {
    /**
     * Logger
     */
    private val logger: ILogger =
        ServiceProvider.getLogger(GarraNexHouseDeviceControlService::class)

    /**
     * Control temperature service
     */
    override val temperature: IGarraNexHouseDeviceTemperatureControlService
            by ServiceProvider.fetch.instance()

    /**
     * Control common service
     */
    override val common: IGarraNexHouseDeviceCommonControlService
            by ServiceProvider.fetch.instance()

    /**
     * Check, is device register or not
     *
     * @param deviceIdentifier device identifier
     *
     * @return is device is registered
     */
    override suspend fun isRegister(deviceIdentifier: String): Boolean {
        // The error callback passed here only logs the intercepted error model; it does not change
        // the result.
        val client = HttpClientFactory.create { ex: ResponseInterceptor.ResponseErrorModel ->
            logger.debug("Send device checks, request fail intercepted, $ex")
        }

        return try {
            val body = JsonConvert.serializeAsync(IsRegisterRequest.Init.create(deviceIdentifier))
            val request = client.withDefaults(client.client.post("house-device/policy/already-registered"))
                .jsonBody(body)
            val bus = client.bus

            // The bus is told when the request starts and when it ends, whatever the outcome
            try {
                bus.post(AsyncRequestStartedMessage())
                val (_, _, result) = request.awaitStringResponse()
                val response = JsonConvert.deserializeAsync<IsRegisterResponse>(result)
                // If deserialization yields null, the !! throws, and the outer catch turns that
                // into false.
                response!!.payload.ok
            } catch (e: FuelError) {
                client.handleError(e)
                // Rethrowing after handleError lets the finally post the finished message first,
                // and then the outer catch returns false.
                throw e
            } finally {
                bus.post(AsyncRequestFinishedMessage())
            }
        } catch (e: Throwable) {
            logger.debug("Failed to send device checks..., $e")
            // False here covers both an unregistered device and any failed request, so callers
            // cannot tell the two apart.
            false
        }
    }
}
