/*
 * Captures ITemperatureProvider as a Kodein TypeReference, keeping its generic type for dependency
 * lookups.
 */
package com.garranex.mobile.fragments.zones.details

import com.garranex.mobile.core.providers.common.localization.ITemperatureProvider
import org.kodein.di.TypeReference

class TemperatureProviderTypeReference : TypeReference<ITemperatureProvider>()
