package com.garranex.mobile.core.providers.common.container.modules

import com.garranex.mobile.core.providers.common.logging.ILoggerProvider
import org.kodein.di.TypeReference

/// Provides reference to the implementation of the ILoggerProvider interface.
class ILoggerProviderTypeReference: TypeReference<ILoggerProvider>()
