/*
 * Gives Kodein a creator that builds a new TopologyStoreService on each call without consulting
 * the context, so any sharing comes from the binding scope.
 */
package com.garranex.mobile.core.providers.common.container.modules

import com.garranex.mobile.core.services.house.TopologyStoreService
import org.kodein.di.bindings.NoArgSimpleBindingKodein

internal object TopologyStoreServiceBinding: (NoArgSimpleBindingKodein<Any>) -> TopologyStoreService {
    override operator fun invoke(singleton: NoArgSimpleBindingKodein<Any>): TopologyStoreService
            = TopologyStoreService()
}
