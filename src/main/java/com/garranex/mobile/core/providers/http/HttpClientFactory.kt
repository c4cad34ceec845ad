package com.garranex.mobile.core.providers.http

import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.messagebus.IMessageBus
import com.garranex.mobile.core.providers.common.messagebus.messages.ToastMessage
import com.garranex.mobile.core.providers.http.interceptors.ResponseInterceptor
import org.kodein.di.generic.instance

/**
 * Http client factory for create client instance
 */
object HttpClientFactory {
    /**
     * Message bus instance
     */
    private val bus: IMessageBus by ServiceProvider.fetch.instance()

    /**
     * Create instance of networking client
     *
     * @param[errorCallback] callback for making http errors
     */
    fun create(errorCallback: (ResponseInterceptor.ResponseErrorModel) -> Unit) =  HttpClient {
            // Every error model that the client reports is forwarded unchanged to the caller's
            // callback.
            errorCallback(it)
    }

    /**
     * Create instance of networking client
     */
    fun create() =  create {
        // One toast is posted per issue, each with the same translate flag. An empty issue list
        // posts nothing. The bus is resolved lazily on the first error.
        for (issue in it.issue) {
            bus.post(ToastMessage(issue, it.translate))
        }
    }
}
