/*
 * Serializable slot setting a temperature from one ScheduleTime to another, with optional
 * ScheduleEntryOptions.
 */
package com.garranex.mobile.core.api.models.schedule

import kotlinx.serialization.Serializable

@Serializable
data class ScheduleEntry (
    var temperature: Double,
    var from: ScheduleTime,
    var to: ScheduleTime,
    val options: ScheduleEntryOptions? = null
)
