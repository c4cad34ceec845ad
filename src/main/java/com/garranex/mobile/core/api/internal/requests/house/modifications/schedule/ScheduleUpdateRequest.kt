/*
 * Builds the house-modification request for a schedule update: the house identifier and schedule
 * name, plus the new values in a ScheduleUpdateChangesRequest.
 */
package com.garranex.mobile.core.api.internal.requests.house.modifications.schedule

import com.garranex.mobile.core.api.internal.requests.house.base.HouseModificationInnerRequest
import com.garranex.mobile.core.api.models.house.HouseModificationRequestType
import com.garranex.mobile.core.providers.extensions.DateTime
import kotlinx.serialization.Serializable

/**
 * The parent receives DateTime.utcNow, read when each instance is built, and the fixed
 * ScheduleUpdate type.
 */
@Serializable
data class ScheduleUpdateRequest(
    val houseIdentifier: String,
    val name: String,
    val change: ScheduleUpdateChangesRequest
) : HouseModificationInnerRequest(
    DateTime.utcNow,
    HouseModificationRequestType.ScheduleUpdate,
)
