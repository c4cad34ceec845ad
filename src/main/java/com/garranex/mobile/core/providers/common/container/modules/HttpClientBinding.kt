/*
 * Hands HttpClient creation to Kodein as a function value that delegates to HttpClientFactory
 * instead of a constructor.
 */
package com.garranex.mobile.core.providers.common.container.modules

import com.garranex.mobile.core.providers.http.HttpClient
import com.garranex.mobile.core.providers.http.HttpClientFactory
import org.kodein.di.bindings.NoArgSimpleBindingKodein

internal object HttpClientBinding: (NoArgSimpleBindingKodein<Any>) -> HttpClient {
    /**
     * Each call asks the factory again, and the context argument is unused.
     */
    override operator fun invoke(singleton: NoArgSimpleBindingKodein<Any>): HttpClient
            = HttpClientFactory.create()
}
