/*
 * Wraps the next Fuel request transformer so that each outgoing request gets a bearer token from
 * the stored user context, unless it already carries an Authorization header. The request is then
 * logged, which happens only in development, and handed on.
 */
package com.garranex.mobile.core.providers.http.interceptors

import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.RequestTransformer
import com.garranex.mobile.core.providers.common.configuration.IConfigurationProvider
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import com.garranex.mobile.core.providers.common.storage.IStorageProvider
import kotlinx.coroutines.runBlocking
import org.kodein.di.generic.instance

/**
 * Request middleware class
 */
class RequestInterceptor(logger: ILogger,
                         provider: IConfigurationProvider
) : Interceptor(logger, provider), (RequestTransformer) -> RequestTransformer {
    /**
     * Local storage provider instance of dependency injection
     */
    private val storageProvider: IStorageProvider by ServiceProvider.fetch.instance()

    /**
     * Function adding the authorization header to every request and logging it
     *
     * @param[next] Request transport
     */
    override fun invoke(next: RequestTransformer): RequestTransformer {
        return { request: Request ->
            if (!request.headers.containsKey("Authorization")) {
                // runBlocking holds the calling thread until the storage lookup returns, because
                // this transformer lambda is not a suspend function.
                request.appendHeader("Authorization", "Bearer ${runBlocking { storageProvider.userContext().token }}")
            }

            logRequest(request)
           // Passing the request on last lets later transformers see the added header. Whatever
           // next returns becomes this lambda's result.
           next(request)
        }
    }
}
