package com.garranex.mobile.core.providers.common.container.modules

import com.garranex.mobile.core.api.client.device.control.common.IGarraNexHouseDeviceCommonControlService
import org.kodein.di.TypeReference

/**
 * Provides reference to the implementation of the IGarraNexHouseDeviceCommonControlService
 * interface.
 */
class IGarraNexHouseDeviceCommonControlServiceTypeReference  : TypeReference<IGarraNexHouseDeviceCommonControlService>()
