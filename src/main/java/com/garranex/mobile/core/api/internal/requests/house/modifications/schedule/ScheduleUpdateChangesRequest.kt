/*
 * Serializable payload holding the new schedule values, which ScheduleUpdateRequest carries in its
 * change field.
 */
package com.garranex.mobile.core.api.internal.requests.house.modifications.schedule

import com.garranex.mobile.core.api.models.schedule.ScheduleDay
import com.garranex.mobile.core.api.models.schedule.ScheduleType
import kotlinx.serialization.Serializable

/**
 * Name, type and day list are all required, with no defaults.
 */
@Serializable
data class ScheduleUpdateChangesRequest(
    val name: String,
    val scheduleType: ScheduleType,
    val days: List<ScheduleDay>)
