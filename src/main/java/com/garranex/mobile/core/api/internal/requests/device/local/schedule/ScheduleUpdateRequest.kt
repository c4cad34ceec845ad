/*
 * A serializable local request carrying the device serial, the flattened offset and temperature
 * schedule, a timestamp and an exitManualMode value, with actionId defaulting to the
 * UpdateSchedule type value.
 */
package com.garranex.mobile.core.api.internal.requests.device.local.schedule

import com.garranex.mobile.core.api.internal.requests.device.local.ILocalRequest
import com.garranex.mobile.core.api.internal.requests.device.local.LocalRequestType
import kotlinx.serialization.Serializable

@Serializable
internal class ScheduleUpdateRequest(
    override val serial: String,
    val schedule: List<Long>,
    override val timestamp: Long,
    val exitManualMode: Int,
    override val actionId: Int = LocalRequestType.UpdateSchedule.value,
) : ILocalRequest
