/*
 * Models a request to delete one house by its identifier, tagged with the DeleteHouse type for the
 * shared house-modification base.
 */
package com.garranex.mobile.core.api.internal.requests.house.modifications.topology

import com.garranex.mobile.core.api.internal.requests.house.base.HouseModificationInnerRequest
import com.garranex.mobile.core.api.models.house.HouseModificationRequestType
import com.garranex.mobile.core.providers.extensions.DateTime
import kotlinx.serialization.Serializable

/**
 * DateTime.utcNow is read anew on each construction, so copy() also passes the base a fresh value.
 */
@Serializable
internal data class DeleteHouseRequest(
    val houseIdentifier: String,
) : HouseModificationInnerRequest(
    DateTime.utcNow,
    HouseModificationRequestType.DeleteHouse,
)
