/*
 * Creates a fresh ConfigurationProvider on each call and ignores the Kodein context, so how the
 * binding is declared decides whether one instance is shared.
 */
package com.garranex.mobile.core.providers.common.container.modules

import com.garranex.mobile.core.providers.common.configuration.ConfigurationProvider
import org.kodein.di.bindings.NoArgSimpleBindingKodein

internal object ConfigurationProviderBinding: (NoArgSimpleBindingKodein<Any>) -> ConfigurationProvider {
    override operator fun invoke(singleton: NoArgSimpleBindingKodein<Any>): ConfigurationProvider
            = ConfigurationProvider()
}
