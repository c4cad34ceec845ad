/*
 * Supplies Kodein with a creator that returns a new LocalizationProvider on each call and never
 * reads the context it receives.
 */
package com.garranex.mobile.core.providers.common.container.modules

import com.garranex.mobile.core.providers.common.localization.LocalizationProvider
import org.kodein.di.bindings.NoArgSimpleBindingKodein

internal object LocalizationProviderBinding: (NoArgSimpleBindingKodein<Any>) -> LocalizationProvider {
    override operator fun invoke(singleton: NoArgSimpleBindingKodein<Any>): LocalizationProvider
            = LocalizationProvider()
}
