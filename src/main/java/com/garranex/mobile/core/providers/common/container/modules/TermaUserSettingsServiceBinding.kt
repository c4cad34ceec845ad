/*
 * Acts as Kodein's creator function for TermaUserSettingsService and builds each instance with the
 * no-argument constructor.
 */
package com.garranex.mobile.core.providers.common.container.modules

import com.garranex.mobile.core.api.client.userSettings.TermaUserSettingsService
import org.kodein.di.bindings.NoArgSimpleBindingKodein

internal object TermaUserSettingsServiceBinding : (NoArgSimpleBindingKodein<Any>) -> TermaUserSettingsService {
    /**
     * No dependency is pulled from the context; each call gives a new object.
     */
    override operator fun invoke(singleton: NoArgSimpleBindingKodein<Any>): TermaUserSettingsService
            = TermaUserSettingsService()
}
