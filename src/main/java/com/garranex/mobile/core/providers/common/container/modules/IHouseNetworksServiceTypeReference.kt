package com.garranex.mobile.core.providers.common.container.modules

import com.garranex.mobile.core.services.house.IHouseNetworksService
import org.kodein.di.TypeReference

/// Provides reference to the implementation of the IHouseNetworksService interface.
class IHouseNetworksServiceTypeReference : TypeReference<IHouseNetworksService>()
