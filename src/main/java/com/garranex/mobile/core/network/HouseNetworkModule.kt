/*
 * Registers the house networking services with the Kodein container, binding each interface to a
 * singleton implementation that the container creates once and shares with every consumer that
 * requests it.
 */
package com.garranex.mobile.core.network

import com.garranex.mobile.core.network.interfaces.IHouseNetworkDeviceService
import com.garranex.mobile.core.network.interfaces.IHouseNetworkDeviceServiceStore
import com.garranex.mobile.core.network.interfaces.IHouseNetworkService
import com.garranex.mobile.core.network.interfaces.IRequestRouter
import com.garranex.mobile.core.providers.common.container.modules.IContainerBuilderModule
import org.kodein.di.Kodein
import org.kodein.di.generic.bind
import org.kodein.di.generic.singleton

class HouseNetworkModule : IContainerBuilderModule {
    override fun create(): Kodein.Module {
        // The module is named after this class.
        return Kodein.Module(HouseNetworkModule::class.simpleName!!) {
            // Singleton bindings build their instance on first retrieval, not when the module is
            // created.
            bind<IRequestRouter>() with singleton { HouseRequestRouter() }
            bind<IHouseNetworkDeviceService>() with singleton { HouseNetworkDeviceService() }
            bind<IHouseNetworkService>() with singleton { HouseNetworkService() }
            bind<IHouseNetworkDeviceServiceStore>() with singleton { HouseNetworkDeviceServiceStore() }
        }
    }
}
