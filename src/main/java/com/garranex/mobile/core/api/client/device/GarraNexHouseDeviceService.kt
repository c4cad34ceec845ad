/*
 * Exposes the device network and control services as properties. Each is resolved through
 * ServiceProvider.fetch by Kodein instance() delegation, keyed by the property's declared
 * interface type.
 */
package com.garranex.mobile.core.api.client.device

import com.garranex.mobile.core.api.client.device.control.IGarraNexHouseDeviceControlService
import com.garranex.mobile.core.api.client.device.network.IGarraNexHouseDeviceNetworkService
import com.garranex.mobile.core.providers.common.container.ServiceProvider

import org.kodein.di.generic.instance

class GarraNexHouseDeviceService : IGarraNexHouseDeviceService
{
    override val network: IGarraNexHouseDeviceNetworkService by ServiceProvider.fetch.instance()
    override val control: IGarraNexHouseDeviceControlService by ServiceProvider.fetch.instance()
}
