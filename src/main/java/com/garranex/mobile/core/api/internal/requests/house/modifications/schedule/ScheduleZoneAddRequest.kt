/*
 * Builds a schedule-zone add request, handing the base class the current UTC time and the
 * ScheduleZoneAdd type.
 */
package com.garranex.mobile.core.api.internal.requests.house.modifications.schedule

import com.garranex.mobile.core.api.internal.requests.house.base.HouseModificationInnerRequest
import com.garranex.mobile.core.api.models.house.HouseModificationRequestType
import com.garranex.mobile.core.providers.extensions.DateTime
import kotlinx.serialization.Serializable

/**
 * The data-class equality covers only these three strings, not the inherited timestamp or type.
 */
@Serializable
data class ScheduleZoneAddRequest (
	val houseIdentifier: String,
	val name: String,
	val zone: String,
) : HouseModificationInnerRequest(DateTime.utcNow, HouseModificationRequestType.ScheduleZoneAdd)
