/*
 * Carries the house identifier and zone name for a detach-zone house modification, built on the
 * same HouseModificationInnerRequest base.
 */
package com.garranex.mobile.core.api.internal.requests.house.modifications.topology

import com.garranex.mobile.core.api.internal.requests.house.base.HouseModificationInnerRequest
import com.garranex.mobile.core.api.models.house.HouseModificationRequestType
import com.garranex.mobile.core.providers.extensions.DateTime
import kotlinx.serialization.Serializable

/**
 * The base is given DateTime.utcNow and the DetachHouseZone type, so only these two fields are
 * passed in.
 */
@Serializable
internal data class DetachHouseZoneRequest(
    val houseIdentifier: String,
    val houseZoneName: String,
) : HouseModificationInnerRequest(DateTime.utcNow, HouseModificationRequestType.DetachHouseZone)
