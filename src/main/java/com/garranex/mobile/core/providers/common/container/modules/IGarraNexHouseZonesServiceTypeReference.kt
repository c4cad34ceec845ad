package com.garranex.mobile.core.providers.common.container.modules

import com.garranex.mobile.core.services.zones.IGarraNexHouseZonesService
import org.kodein.di.TypeReference

/**
 * Provides reference to the implementation of the IGarraNexHouseZonesService interface.
 */
class IGarraNexHouseZonesServiceTypeReference  : TypeReference<IGarraNexHouseZonesService>()
