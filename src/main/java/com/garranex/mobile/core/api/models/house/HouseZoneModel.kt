/*
 * Serializable record of one house zone's devices, temperatures and schedule; only setTemperature
 * is nullable, and it defaults to null when absent.
 */
package com.garranex.mobile.core.api.models.house

import com.garranex.mobile.core.api.models.schedule.Schedule
import kotlinx.serialization.Serializable

@Serializable
data class HouseZoneModel(
    var name: String,
    var icon: String,
    var devices: MutableList<HouseDeviceModel>,
    var standBy: Boolean,
    var smartLocalizationTemperature: Double,
    var holidayModeTemperature: Double,
    var setTemperature: Double? = null,
    var schedule: Schedule
)
