/*
 * Kodein TypeReference capturing ITelemetryStoreService as a type token for dependency lookup.
 */
package com.garranex.mobile.core.api.client.house

import com.garranex.mobile.core.services.house.ITelemetryStoreService
import org.kodein.di.TypeReference

class TelemetryStoreServiceTypeReference : TypeReference<ITelemetryStoreService>()
