/*
 * Posts geocoding and weather queries as JSON to a backend route prefixed "house-location" and
 * returns the payload of each decoded response. All three suspend methods follow the same path:
 * build a request object, serialize it, apply the client's defaults to a POST, await the string
 * body and deserialize it. A started message goes out on the client's bus before the call, and a
 * finished message goes out in a finally block. The two geocoding methods share the injected
 * client and log any failure before rethrowing it, while the weather call builds its own client
 * for each call.
 */
package com.garranex.mobile.core.api.client.geocoding

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.fuel.coroutines.awaitStringResponse
import com.garranex.mobile.core.api.internal.requests.location.ForwardGeocodingRequest
import com.garranex.mobile.core.api.internal.requests.location.ForwardGeocodingResponse
import com.garranex.mobile.core.api.internal.requests.location.ForwardGeocodingResponsePayload
import com.garranex.mobile.core.api.internal.requests.location.GetCurrentWeatherRequest
import com.garranex.mobile.core.api.internal.requests.location.GetCurrentWeatherResponse
import com.garranex.mobile.core.api.internal.requests.location.GetCurrentWeatherResponsePayload
import com.garranex.mobile.core.api.internal.requests.location.ReverseGeocodingRequest
import com.garranex.mobile.core.api.internal.requests.location.ReverseGeocodingResponse
import com.garranex.mobile.core.api.internal.requests.location.ReverseGeocodingResponsePayload
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import com.garranex.mobile.core.providers.common.messagebus.messages.AsyncRequestFinishedMessage
import com.garranex.mobile.core.providers.common.messagebus.messages.AsyncRequestStartedMessage
import com.garranex.mobile.core.providers.extensions.JsonConvert
import com.garranex.mobile.core.providers.http.HttpClient
import com.garranex.mobile.core.providers.http.HttpClientFactory
import org.kodein.di.generic.instance

internal class TermaHouseLocationService : ITermaHouseLocationService {

    private val logger: ILogger =
        ServiceProvider.getLogger(TermaHouseLocationService::class)
    /**
     * The Kodein instance() delegate resolves the client from the container when the property is
     * first read, not when the service is built.
     */
    private val client: HttpClient by ServiceProvider.fetch.instance()

    /**
     * Relative prefix shared by every call, so reverse geocoding posts to
     * "house-location/geo/reverse".
     */
    private val endpoint = "house-location"

    override suspend fun performReverseGeoCoding(
        latitude: Double,
        longitude: Double,
    ): ReverseGeocodingResponsePayload {
        val request = ReverseGeocodingRequest.Init.create(latitude, longitude)
        return try {
            val httpClient = client
            val url = "$endpoint/geo/reverse"
            val body = JsonConvert.serializeAsync(request)
            // Defaults are applied to the bare POST before jsonBody attaches the serialized
            // request.
            val httpRequest = httpClient.withDefaults(httpClient.client.post(url)).jsonBody(body)
            val bus = httpClient.bus
            try {
                // Started/finished messages bracket the request on the bus
                bus.post(AsyncRequestStartedMessage())
                // Fuel's awaitStringResponse throws FuelError on network or HTTP failure; only the
                // body of the returned triple is kept.
                val (_, _, responseString) = httpRequest.awaitStringResponse()
                val response = JsonConvert.deserializeAsync<ReverseGeocodingResponse>(responseString)
                // A null deserialization result raises NullPointerException here, which skips the
                // FuelError handler and reaches only the outer catch.
                response!!.payload
            } catch (e: FuelError) {
                // The client's handler sees the error first, then it is rethrown, so the outer
                // catch logs it as well.
                httpClient.handleError(e)
                throw e
            } finally {
                // Runs on success and on every failure, so each started message is matched by a
                // finished one.
                bus.post(AsyncRequestFinishedMessage())
            }
        } catch (e: Throwable) {
            // Catching Throwable also covers serialization errors and coroutine cancellation, and
            // rethrowing lets cancellation keep propagating.
            logger.error("Couldn't perform reverse geocoding for LatLng($latitude,$longitude)", e)
            throw e
        }
    }

    @Throws(FuelError::class)
    override suspend fun performForwardGeoCoding(
        street: String,
        city: String,
        country: String,
    ): ForwardGeocodingResponsePayload {
        val request = ForwardGeocodingRequest.Init.create(street, city, country)
        return try {
            val httpClient = client
            val url = "$endpoint/geo/forward"
            val body = JsonConvert.serializeAsync(request)
            val httpRequest = httpClient.withDefaults(httpClient.client.post(url)).jsonBody(body)
            val bus = httpClient.bus
            try {
                // Started/finished messages bracket the request on the bus
                bus.post(AsyncRequestStartedMessage())
                val (_, _, responseString) = httpRequest.awaitStringResponse()
                val response = JsonConvert.deserializeAsync<ForwardGeocodingResponse>(responseString)
                response!!.payload
            } catch (e: FuelError) {
                httpClient.handleError(e)
                throw e
            } finally {
                bus.post(AsyncRequestFinishedMessage())
            }
        } catch (e: Throwable) {
            // For street "Main 1", city "Oslo" and country "NO", this logs "Couldn't find LatLng
            // for query Main 1, Oslo, NO".
            logger.error("Couldn't find LatLng for query $street, $city, $country", e)
            throw e
        }
    }

    /**
     * There is no outer catch here, so failures reach the caller without an error log, and only a
     * FuelError goes through the per-call client's handleError.
     */
    override suspend fun getCurrentWeather(
        latitude: Double,
        longitude: Double,
    ): GetCurrentWeatherResponsePayload =
        HttpClientFactory.create {
            // Lambda given to the factory for the new client; it only writes a debug line that
            // includes its argument.
            logger.debug("Couldn't get current weather forecast. $it")
        }.let { client ->
            val request = GetCurrentWeatherRequest.Init.create(latitude, longitude)
            val url = "$endpoint/weather"
            val body = JsonConvert.serializeAsync(request)
            val httpRequest = client.withDefaults(client.client.post(url)).jsonBody(body)
            val bus = client.bus
            try {
                // Started/finished messages bracket the request on the bus
                bus.post(AsyncRequestStartedMessage())
                val (_, _, responseString) = httpRequest.awaitStringResponse()
                val response = JsonConvert.deserializeAsync<GetCurrentWeatherResponse>(responseString)
                response!!.payload
            } catch (e: FuelError) {
                client.handleError(e)
                throw e
            } finally {
                bus.post(AsyncRequestFinishedMessage())
            }
        }
}
