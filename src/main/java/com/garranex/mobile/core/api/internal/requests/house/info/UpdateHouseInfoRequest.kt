/*
 * Describes an update to one house's coordinates and address fields.
 */
package com.garranex.mobile.core.api.internal.requests.house.info

import com.garranex.mobile.core.api.internal.requests.house.base.HouseModificationInnerRequest
import com.garranex.mobile.core.api.models.house.HouseModificationRequestType
import com.garranex.mobile.core.providers.extensions.DateTime
import kotlinx.serialization.Serializable

/**
 * Only houseIdentifier is required. DateTime.utcNow is read anew each time an instance is built,
 * and the base request receives it together with the UpdateHouseInfo type.
 */
@Serializable
data class UpdateHouseInfoRequest(
    val houseIdentifier: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val streetAddress: String? = null,
    val city: String? = null,
    val country: String? = null
): HouseModificationInnerRequest(DateTime.utcNow, HouseModificationRequestType.UpdateHouseInfo)
