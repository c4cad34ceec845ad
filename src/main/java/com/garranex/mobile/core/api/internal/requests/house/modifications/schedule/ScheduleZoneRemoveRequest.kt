/*
 * Mirrors the add request but for removal, passing ScheduleZoneRemove and the current UTC time to
 * the base class.
 */
package com.garranex.mobile.core.api.internal.requests.house.modifications.schedule

import com.garranex.mobile.core.api.internal.requests.house.base.HouseModificationInnerRequest
import com.garranex.mobile.core.api.models.house.HouseModificationRequestType
import com.garranex.mobile.core.providers.extensions.DateTime
import kotlinx.serialization.Serializable

/**
 * Two instances with identical fields compare equal even when created at different times.
 */
@Serializable
data class ScheduleZoneRemoveRequest (
	val houseIdentifier: String,
	val name: String,
	val zone: String,
) : HouseModificationInnerRequest(DateTime.utcNow, HouseModificationRequestType.ScheduleZoneRemove)
