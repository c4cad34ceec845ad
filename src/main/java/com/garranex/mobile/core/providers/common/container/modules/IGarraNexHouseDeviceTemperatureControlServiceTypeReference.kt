package com.garranex.mobile.core.providers.common.container.modules

import com.garranex.mobile.core.api.client.device.control.temperature.IGarraNexHouseDeviceTemperatureControlService
import org.kodein.di.TypeReference

/**
 * Provides reference to the implementation of the
 * IGarraNexHouseDeviceTemperatureControlService interface.
 */
class IGarraNexHouseDeviceTemperatureControlServiceTypeReference  : TypeReference<IGarraNexHouseDeviceTemperatureControlService>()
