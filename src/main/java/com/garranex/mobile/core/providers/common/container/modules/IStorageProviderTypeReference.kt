package com.garranex.mobile.core.providers.common.container.modules

import com.garranex.mobile.core.providers.common.storage.IStorageProvider
import org.kodein.di.TypeReference

/// Provides reference to the implementation of the IStorageProvider interface.
class IStorageProviderTypeReference: TypeReference<IStorageProvider>()
