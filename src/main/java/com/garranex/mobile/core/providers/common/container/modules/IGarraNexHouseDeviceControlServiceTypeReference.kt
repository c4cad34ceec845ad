package com.garranex.mobile.core.providers.common.container.modules

import com.garranex.mobile.core.api.client.device.control.IGarraNexHouseDeviceControlService
import org.kodein.di.TypeReference

/**
 * Provides reference to the implementation of the IGarraNexHouseDeviceControlService
 * interface.
 */
class IGarraNexHouseDeviceControlServiceTypeReference : TypeReference<IGarraNexHouseDeviceControlService>()
