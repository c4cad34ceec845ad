/*
 * Models a request to detach one user from one house, both given by identifier, tagged
 * DetachHouseUser for the shared house-modification base.
 */
package com.garranex.mobile.core.api.internal.requests.house.modifications.topology

import com.garranex.mobile.core.api.internal.requests.house.base.HouseModificationInnerRequest
import com.garranex.mobile.core.api.models.house.HouseModificationRequestType
import com.garranex.mobile.core.providers.extensions.DateTime
import kotlinx.serialization.Serializable

/**
 * Unlike DeleteHouseRequest this class is public; DateTime.utcNow is read on every construction,
 * copy() included.
 */
@Serializable
data class DetachHouseUserRequest(
    val houseIdentifier: String,
    val userIdentifier: String,
) : HouseModificationInnerRequest(
    DateTime.utcNow,
    HouseModificationRequestType.DetachHouseUser,
)
