/*
 * Acts as Kodein's creator function for TermaUserLocationService and builds each instance with the
 * no-argument constructor.
 */
package com.garranex.mobile.core.providers.common.container.modules

import com.garranex.mobile.core.api.client.userLocation.TermaUserLocationService
import org.kodein.di.bindings.NoArgSimpleBindingKodein

internal object TermaUserLocationServiceBinding : (NoArgSimpleBindingKodein<Any>) -> TermaUserLocationService {
    /**
     * The context parameter goes unused, so no dependencies are resolved here.
     */
    override operator fun invoke(singleton: NoArgSimpleBindingKodein<Any>): TermaUserLocationService
            = TermaUserLocationService()
}
