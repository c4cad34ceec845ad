/*
 * Builds a serializable request that attaches a zone, with a name and icon, to a house, passing
 * the value of DateTime.utcNow and the AttachHouseZone type to its base request.
 */
package com.garranex.mobile.core.api.internal.requests.house.modifications.topology

import com.garranex.mobile.core.api.internal.requests.house.base.HouseModificationInnerRequest
import com.garranex.mobile.core.api.models.house.HouseModificationRequestType
import com.garranex.mobile.core.providers.extensions.DateTime
import kotlinx.serialization.Serializable

/**
 * Callers supply only the three fields; the request type is always AttachHouseZone.
 */
@Serializable
data class AttachHouseZoneRequest(
    val houseIdentifier: String,
    val houseZoneName: String,
    val houseZoneIcon: String,
) : HouseModificationInnerRequest(
    DateTime.utcNow,
    HouseModificationRequestType.AttachHouseZone
)
