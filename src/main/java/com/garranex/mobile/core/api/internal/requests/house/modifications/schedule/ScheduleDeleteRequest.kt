/*
 * Carries a request to remove a house's schedule by name; each construction passes the current UTC
 * time and the ScheduleDelete tag to the superclass.
 */
package com.garranex.mobile.core.api.internal.requests.house.modifications.schedule

import com.garranex.mobile.core.api.internal.requests.house.base.HouseModificationInnerRequest
import com.garranex.mobile.core.api.models.house.HouseModificationRequestType
import com.garranex.mobile.core.providers.extensions.DateTime
import kotlinx.serialization.Serializable

/**
 * Equality covers only houseIdentifier and name, not createdAt.
 */
@Serializable
data class ScheduleDeleteRequest(
    val houseIdentifier: String,
    val name: String,
) : HouseModificationInnerRequest(
    createdAt = DateTime.utcNow,
    objectType = HouseModificationRequestType.ScheduleDelete,
)
