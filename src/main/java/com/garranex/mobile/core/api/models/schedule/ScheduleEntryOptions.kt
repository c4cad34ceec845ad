/*
 * Serializable options for a ScheduleEntry, carrying only the isHeating flag.
 */
package com.garranex.mobile.core.api.models.schedule

import kotlinx.serialization.Serializable

@Serializable
data class ScheduleEntryOptions(val isHeating: Boolean)
