/*
 * Serializable request body that carries a user's latitude and longitude as mutable doubles.
 */
package com.garranex.mobile.core.api.internal.requests.location

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

@Serializable
data class UpdateUserLocationRequestPayload(
    var latitude: Double,
    var longitude: Double
) : IPayload
