/*
 * A second Kodein type token for ITelemetryStoreService, built the same way as
 * PullHandlerTelemetryStoreTypeReference.
 */
package com.garranex.mobile.core.api.client.house.status

import com.garranex.mobile.core.services.house.ITelemetryStoreService
import org.kodein.di.TypeReference

private class TelemetryStoreTypeReference: TypeReference<ITelemetryStoreService>()
