package com.garranex.mobile.core.providers.common.container.modules

import com.garranex.mobile.core.providers.common.network.interfaces.INetworkService
import org.kodein.di.TypeReference

/// Provides reference to the implementation of the INetworkService interface.
class INetworkServiceTypeReference: TypeReference<INetworkService>()
