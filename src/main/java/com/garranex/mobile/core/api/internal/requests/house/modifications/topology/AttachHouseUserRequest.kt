/*
 * Carries a house identifier and a user identifier as a house modification request of type
 * AttachHouseUser.
 */
package com.garranex.mobile.core.api.internal.requests.house.modifications.topology

import com.garranex.mobile.core.api.internal.requests.house.base.HouseModificationInnerRequest
import com.garranex.mobile.core.api.models.house.HouseModificationRequestType
import com.garranex.mobile.core.providers.extensions.DateTime
import kotlinx.serialization.Serializable

/**
 * Every construction, including copy(), passes DateTime.utcNow and the fixed AttachHouseUser type
 * to the base request.
 */
@Serializable
data class AttachHouseUserRequest(
    val houseIdentifier: String,
    val userIdentifier: String,
) : HouseModificationInnerRequest(
    DateTime.utcNow,
    HouseModificationRequestType.AttachHouseUser
)
