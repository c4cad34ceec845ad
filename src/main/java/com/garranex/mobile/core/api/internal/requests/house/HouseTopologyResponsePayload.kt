/*
 * Holds the list of house models that a house topology response carries as its payload.
 */
package com.garranex.mobile.core.api.internal.requests.house

import com.garranex.mobile.core.api.internal.IPayload
import com.garranex.mobile.core.api.models.house.HouseModel
import kotlinx.serialization.Serializable

@Serializable
data class HouseTopologyResponsePayload(
    var houses: List<HouseModel>
) : IPayload
