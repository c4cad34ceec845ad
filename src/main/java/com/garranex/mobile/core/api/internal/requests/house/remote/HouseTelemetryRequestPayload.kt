/*
 * Holds the single house identifier that HouseTelemetryRequest.create places into the request's
 * payload.
 */
package com.garranex.mobile.core.api.internal.requests.house.remote

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

@Serializable
data class HouseTelemetryRequestPayload(
    val houseIdentifier: String
) : IPayload
