/*
 * Models a serializable house change request that carries a house identifier, a nullable group id
 * and a list of destination device identifiers.
 */
package com.garranex.mobile.core.api.internal.requests.house.modifications.topology

import com.garranex.mobile.core.api.internal.requests.house.base.HouseModificationInnerRequest
import com.garranex.mobile.core.api.models.house.HouseModificationRequestType
import com.garranex.mobile.core.providers.extensions.DateTime
import kotlinx.serialization.Serializable

/**
 * The superclass always gets DateTime.utcNow and GroupDevices, so callers cannot choose the
 * request type.
 */
@Serializable
data class GroupHouseDevicesRequest(
    val houseIdentifier: String,
    val groupId: String?,
    val destinationDevices: List<String>
):
    HouseModificationInnerRequest(DateTime.utcNow, HouseModificationRequestType.GroupDevices)
