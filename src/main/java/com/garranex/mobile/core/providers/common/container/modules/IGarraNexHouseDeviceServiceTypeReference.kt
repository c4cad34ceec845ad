package com.garranex.mobile.core.providers.common.container.modules

import com.garranex.mobile.core.api.client.device.IGarraNexHouseDeviceService
import org.kodein.di.TypeReference

/**
 * Provides reference to the implementation of the IGarraNexHouseDeviceService interface.
 */
class IGarraNexHouseDeviceServiceTypeReference : TypeReference<IGarraNexHouseDeviceService>()
