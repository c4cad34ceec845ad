/*
 * Wraps a Fuel `FuelManager` to send GET, POST and PUT calls whose JSON string bodies are
 * deserialized and passed through a caller-supplied selector. Each call first gets an
 * `Accept-Language` header and the current timeout from `withDefaults`, then posts a started
 * message to the bus before awaiting and a finished message afterwards, whether it succeeds or
 * fails. A `FuelError` is handed to `handleError`, which may report a localized message through
 * `errorCallback`, and is then rethrown. The shared `clientTimeout` is read whenever a request is
 * prepared, so `withTimeout` affects only requests built after it.
 */
package com.garranex.mobile.core.providers.http

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.fuel.coroutines.awaitStringResponse
import com.garranex.mobile.R
import com.garranex.mobile.core.api.internal.IPayload
import com.garranex.mobile.core.api.internal.base.IPayloadContainer
import com.garranex.mobile.core.api.internal.base.request.BaseRequest
import com.garranex.mobile.core.providers.common.configuration.IConfigurationProvider
import com.garranex.mobile.core.providers.common.configuration.models.ConfigurationOption
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.localization.ILocalizationProvider
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import com.garranex.mobile.core.providers.common.messagebus.IMessageBus
import com.garranex.mobile.core.providers.common.messagebus.messages.AsyncRequestFinishedMessage
import com.garranex.mobile.core.providers.common.messagebus.messages.AsyncRequestStartedMessage
import com.garranex.mobile.core.providers.extensions.JsonConvert
import com.garranex.mobile.core.providers.http.extensions.addGlobalHeaders
import com.garranex.mobile.core.providers.http.extensions.setEndpoint
import com.garranex.mobile.core.providers.http.interceptors.RequestInterceptor
import com.garranex.mobile.core.providers.http.interceptors.ResponseInterceptor
import com.garranex.mobile.core.providers.http.interceptors.ResponseInterceptor.ResponseErrorModel
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.kodein.di.Instance
import org.kodein.di.TT
import org.kodein.di.TypeReference

/**
 * `errorCallback` is shared by the response interceptor and by `handleError`, so both HTTP-level
 * and connection-level failures reach the same handler.
 */
public class HttpClient(
    val errorCallback: (error: ResponseErrorModel) -> Unit,
) {
    val logger: ILogger = ServiceProvider.getLogger(HttpClient::class)

    val bus: IMessageBus by ServiceProvider.fetch.Instance(
        type = TT(object : TypeReference<IMessageBus>() {})
    )

    private val configurationProvider: IConfigurationProvider by ServiceProvider.fetch.Instance(
        type = TT(object : TypeReference<IConfigurationProvider>() {})
    )

    private val localizationProvider: ILocalizationProvider by ServiceProvider.fetch.Instance(
        type = TT(object : TypeReference<ILocalizationProvider>() {})
    )

    val client by lazy { FuelManager() }

    /**
     * Held in milliseconds, because `withDefaults` passes it straight to `Request.timeout`.
     */
    private var clientTimeout: Int

    init {
        val configValue =
            configurationProvider.getConfiguration(ConfigurationOption.APP_CORE_HTTP_TIMEOUT_SECONDS.name)

        // The value is parsed from its string form, so a configured 30 becomes 30000; a
        // non-numeric value throws during construction.
        clientTimeout =
            configValue.toString().toInt() * 1000 // Convert from seconds to milliseconds.

        client.addGlobalHeaders()
        client.setEndpoint(configurationProvider)
        client.addResponseInterceptor(ResponseInterceptor(logger, configurationProvider, errorCallback))
        client.addRequestInterceptor(RequestInterceptor(logger, configurationProvider))
    }

    /**
     * Mutates this instance and returns it for chaining; for example, 10 becomes 10000 and applies
     * to every later request on this client.
     */
    public fun withTimeout(timeoutSeconds: Int): HttpClient {
        this.clientTimeout = timeoutSeconds * 1000 // Convert from seconds to milliseconds.

        return this
    }

    /**
     * Inline with reified types so that `JsonConvert` can see `TRes` at run time. If
     * deserialization yields null, `!!` throws a `NullPointerException`, which skips
     * `handleError`, but the finished message is still posted.
     */
    public suspend inline fun <reified TRes : Any, reified TResponse> get(path: String, noinline selector: (TRes) -> TResponse): TResponse {
        val request = withDefaults(client.get(path))

        try {
            bus.post(AsyncRequestStartedMessage())

            // Only the body string of the `(request, response, result)` triple is kept.
            val (_, _, payload) = request.awaitStringResponse()
            val deserialized = JsonConvert.deserializeAsync<TRes>(payload)

            return selector(deserialized!!)
        } catch (e: FuelError) {
            handleError(e)
            // Rethrown after reporting so the caller still sees the failure.
            throw e
        } finally {
            bus.post(AsyncRequestFinishedMessage())
        }
    }

    public suspend inline fun <reified TReq : BaseRequest, reified TRes : IPayloadContainer<TResponsePayload>, reified TResponsePayload : IPayload, reified TResponse> post(path: String, obj: TReq, noinline selector: (TRes) -> TResponse): TResponse {
        // Serialization runs before the started message, so a serialization failure posts neither
        // bus message.
        val serialized = JsonConvert.serializeAsync(obj)
        val request = withDefaults(client.post(path)).jsonBody(serialized)

        try {
            bus.post(AsyncRequestStartedMessage())

            val (_, _, payload) = request.awaitStringResponse()
            val deserialized = JsonConvert.deserializeAsync<TRes>(payload)

            return selector(deserialized!!)
        } catch (e: FuelError) {
            handleError(e)
            throw e
        } finally {
            bus.post(AsyncRequestFinishedMessage())
        }
    }

    /**
     * Same flow as `post`, but sent with the PUT method.
     */
    public suspend inline fun <reified TReq : BaseRequest, reified TRes : IPayloadContainer<TResponsePayload>, reified TResponsePayload : IPayload, reified TResponse> put(path: String, obj: TReq, noinline selector: (TRes) -> TResponse): TResponse {
        val serialized = JsonConvert.serializeAsync(obj)
        val request = withDefaults(client.put(path)).jsonBody(serialized)

        try {
            bus.post(AsyncRequestStartedMessage())

            val (_, _, payload) = request.awaitStringResponse()
            val deserialized = JsonConvert.deserializeAsync<TRes>(payload)

            return selector(deserialized!!)
        } catch (e: FuelError) {
            handleError(e)
            throw e
        } finally {
            bus.post(AsyncRequestFinishedMessage())
        }
    }

    /**
     * For requests built elsewhere, so `withDefaults` is not applied and the caller must set the
     * header and timeout. It posts to the supplied `bus` instead of the field.
     */
    public suspend inline fun <reified TRes : Any, reified TResponse> Request.asSuspended(
        noinline selector: (TRes) -> TResponse,
        bus: IMessageBus
    ): TResponse {
        try {
            bus.post(AsyncRequestStartedMessage())

            val (_, _, payload) = this.awaitStringResponse()
            val deserialized = JsonConvert.deserializeAsync<TRes>(payload)

            return selector(deserialized!!)
        } catch (e: FuelError) {
            handleError(e)
            throw e
        } finally {
            bus.post(AsyncRequestFinishedMessage())
        }
    }

    // Maps known connection failures to localized error messages and reports them.
    public fun handleError(error: FuelError) {
        try {
            // Reads the exception two causes deep, for example a `ConnectException` wrapped twice
            // gives "ConnectException". A missing cause makes `!!` throw, and the catch below
            // swallows it, so nothing is reported.
            val exceptionName = error.cause!!.cause!!::class.simpleName

            logger.debug("Client connection exception - $exceptionName")

            // Names are compared ignoring case. Because the keys are distinct, at most one entry
            // matches and `errorCallback` fires at most once; an unlisted exception reports
            // nothing.
            mutableMapOf(
                ConnectException::class.simpleName to R.string.global_errors_api_internal_network_unreachable,
                UnknownHostException::class.simpleName to R.string.global_errors_api_internal_network_unreachable,
                SocketTimeoutException::class.simpleName to R.string.global_errors_api_internal_server_error
            )
                .filter { it.key.equals(exceptionName, true) }
                .forEach { (exception, resourceId) ->
                    logger.debug("Client connection exception - $exception")

                    // The string resource id is passed as its decimal text, not as the resolved
                    // message.
                    val model = ResponseErrorModel(listOf(resourceId.toString()), null, true)
                    errorCallback(model)
                }
        } catch (t: Throwable) {
            // Failures while inspecting the error are ignored.
        }
    }

    /**
     * Mutates the given request and returns that same object, so it must run before the request is
     * awaited.
     */
    public fun withDefaults(request: Request): Request {
        request.header("Accept-Language", localizationProvider.currentLanguage.languageCode)
        request.timeout(clientTimeout)

        return request
    }
}
