package com.garranex.mobile.core.providers.common.container.modules

import com.garranex.mobile.core.providers.common.network.NetworkManagers
import org.kodein.di.TypeReference

/// Provides reference to the NetworkManagers type.
internal class NetworkManagersTypeReference: TypeReference<NetworkManagers>()
