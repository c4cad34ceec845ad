package com.garranex.mobile.core.providers.common.container.modules

import com.garranex.mobile.core.services.zones.GarraNexHouseZonesService
import org.kodein.di.bindings.NoArgSimpleBindingKodein

internal object GarraNexHouseZonesServiceBinding : (NoArgSimpleBindingKodein<Any>) -> GarraNexHouseZonesService {
    /**
     * Ignores the Kodein context and returns a new GarraNexHouseZonesService, so sharing
     * depends on the binding.
     */
    override operator fun invoke(singleton: NoArgSimpleBindingKodein<Any>): GarraNexHouseZonesService
            = GarraNexHouseZonesService()
}
