package com.garranex.mobile.core.providers.common.container.modules

import com.garranex.mobile.core.providers.common.configuration.IConfigurationProvider
import org.kodein.di.TypeReference

/// Provides reference to the implementation of the IConfigurationProvider interface.
class IConfigurationProviderTypeReference: TypeReference<IConfigurationProvider>()
