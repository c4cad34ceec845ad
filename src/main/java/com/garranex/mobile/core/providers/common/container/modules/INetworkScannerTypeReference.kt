package com.garranex.mobile.core.providers.common.container.modules

import com.garranex.mobile.core.providers.common.network.interfaces.INetworkScanner
import org.kodein.di.TypeReference

/// Provides reference to the implementation of the INetworkScanner interface.
class INetworkScannerTypeReference: TypeReference<INetworkScanner>()
