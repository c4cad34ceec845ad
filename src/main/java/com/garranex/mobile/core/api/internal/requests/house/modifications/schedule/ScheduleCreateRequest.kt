/*
 * Carries a request to add a named schedule to a house; each construction passes the current UTC
 * time and the ScheduleCreate tag to the superclass.
 */
package com.garranex.mobile.core.api.internal.requests.house.modifications.schedule

import com.garranex.mobile.core.api.internal.requests.house.base.HouseModificationInnerRequest
import com.garranex.mobile.core.api.models.house.HouseModificationRequestType
import com.garranex.mobile.core.api.models.schedule.ScheduleDay
import com.garranex.mobile.core.api.models.schedule.ScheduleType
import com.garranex.mobile.core.providers.extensions.DateTime
import kotlinx.serialization.Serializable

/**
 * Generated equals and hashCode use only these four properties, so requests that differ only in
 * createdAt compare equal.
 */
@Serializable
data class ScheduleCreateRequest(
    val houseIdentifier: String,
    val name: String,
    val scheduleType: ScheduleType,
    val days: List<ScheduleDay>,
) : HouseModificationInnerRequest(
    createdAt = DateTime.utcNow,
    objectType = HouseModificationRequestType.ScheduleCreate,
)
