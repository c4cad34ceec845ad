/*
 * A payload with one integer field that defaults to zero, so construction needs no arguments.
 */
package com.garranex.mobile.core.api.internal.requests.house

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

@Serializable
internal data class HouseTopologyRequestPayload(
    val none: Int = 0,
) : IPayload
