/*
 * Fixes ITelemetryStoreService as the TypeReference argument, so Kodein can bind and retrieve it
 * by type.
 */
package com.garranex.mobile.core.providers.common.container.modules

import com.garranex.mobile.core.services.house.ITelemetryStoreService
import org.kodein.di.TypeReference

class ITelemetryStoreServiceTypeReference: TypeReference<ITelemetryStoreService>()
