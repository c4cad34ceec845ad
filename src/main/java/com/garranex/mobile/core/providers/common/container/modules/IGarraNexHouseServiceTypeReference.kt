package com.garranex.mobile.core.providers.common.container.modules

import com.garranex.mobile.core.api.client.house.IGarraNexHouseService
import org.kodein.di.TypeReference

/**
 * Provides reference to the implementation of the IGarraNexHouseService interface.
 */
class IGarraNexHouseServiceTypeReference : TypeReference<IGarraNexHouseService>()
