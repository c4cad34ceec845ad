package com.garranex.mobile.core.providers.common.container.modules

import com.garranex.mobile.core.providers.common.localization.ILocalizationProvider
import org.kodein.di.TypeReference

/// Provides reference to the implementation of the ILocalizationProvider interface.
class ILocalizationProviderTypeReference: TypeReference<ILocalizationProvider>()
