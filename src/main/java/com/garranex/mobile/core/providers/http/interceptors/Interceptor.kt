package com.garranex.mobile.core.providers.http.interceptors

import com.github.kittinunf.fuel.core.Body
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.extensions.cUrlString
import com.garranex.mobile.core.providers.common.configuration.IConfigurationProvider
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import com.garranex.mobile.core.providers.http.extensions.jsonContentType
import com.garranex.mobile.core.providers.http.extensions.textContentType

/**
 * Base interceptor class
 *
 * @param[logger] logger service dependency
 * @param[provider] configuration provider dependency
 */
open class Interceptor(protected val logger: ILogger,
                private val provider: IConfigurationProvider){
    /**
     * Method converting binary body to json formatted data as string
     *
     * @param[body] body that needs to be converted
     */
    protected fun toJsonString(body: Body) = body.asString(jsonContentType())

    @JvmName("bodyToJsonString")
    protected fun Body.toJsonString() = toJsonString(this)

    /**
     * Method converting binary body to text formatted data as string
     *
     * @param[body] body that needs to be converted
     */
    private fun toTextString(body: Body) = body.asString(textContentType())

    /**
     * Method for logging request
     *
     * @param[request] Http request
     */
    protected fun logRequest(request: Request) {
        if (provider.isDevelopment()) {
            // The cURL string and headers include the Authorization bearer token, which is why
            // this only runs in development.
            logger.debug("[${request.method}][${request.url}] - Starting\n${request.cUrlString()}\n${request.headers}")
        }
    }

    /**
     * Method for logging response
     *
     * @param[request] Http request
     * @param[response] Http response
     * @param[label] Response label
     */
    protected fun logResponse(request: Request, response: Response, label: String) {
        if (provider.isDevelopment()) {
            // The body is decoded as JSON first. If that throws, it falls back to plain text, so
            // logging a response never fails on the body.
            val body = try {
                toJsonString(response.body())
            } catch (ex: Throwable) {
                toTextString(response.body())
            }

            // The body is read through response.body() for logging only, and only in development.
            logger.debug("[${request.method}][${request.url}] - $label (code: ${response.statusCode})\n${response.headers}\n$body")
        }
    }
}
