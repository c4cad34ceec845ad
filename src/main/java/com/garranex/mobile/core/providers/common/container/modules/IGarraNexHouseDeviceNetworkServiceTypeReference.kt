package com.garranex.mobile.core.providers.common.container.modules

import com.garranex.mobile.core.api.client.device.network.IGarraNexHouseDeviceNetworkService
import org.kodein.di.TypeReference

/**
 * Provides reference to the implementation of the IGarraNexHouseDeviceNetworkService
 * interface.
 */
class IGarraNexHouseDeviceNetworkServiceTypeReference : TypeReference<IGarraNexHouseDeviceNetworkService>()
