package com.garranex.mobile.core.providers.common.container.modules

import com.garranex.mobile.core.api.client.house.status.IGarraNexHouseStatusService
import org.kodein.di.TypeReference

/**
 * Provides reference to the implementation of the IGarraNexHouseStatusService interface.
 */
class IGarraNexHouseStatusServiceTypeReference : TypeReference<IGarraNexHouseStatusService>()
