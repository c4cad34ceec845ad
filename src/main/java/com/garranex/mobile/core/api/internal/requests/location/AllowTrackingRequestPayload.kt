/*
 * Serializable IPayload that carries the allow-tracking flag inside an AllowTrackingRequest.
 */
package com.garranex.mobile.core.api.internal.requests.location

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

@Serializable
data class AllowTrackingRequestPayload(
    var allowTracking: Boolean
) : IPayload
