/*
 * Gives Kodein a runtime-readable key for ITemperatureProvider by capturing it as the supertype
 * argument.
 */
package com.garranex.mobile.core.providers.common.container.modules

import com.garranex.mobile.core.providers.common.localization.ITemperatureProvider
import org.kodein.di.TypeReference

class ITemperatureProviderTypeReference: TypeReference<ITemperatureProvider>()
