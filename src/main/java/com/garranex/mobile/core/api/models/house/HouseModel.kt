/*
 * Holds a house's serializable state: identity, name, time zone, configuration, users, zones,
 * schedules and an optional location.
 */
package com.garranex.mobile.core.api.models.house

import com.garranex.mobile.core.api.models.house.configuration.HouseConfigurationModel
import com.garranex.mobile.core.api.models.schedule.Schedule
import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, isEmpty and location may be missing from input because they default
 * to null; zones and schedules can be edited in place.
 */
@Serializable
data class HouseModel(
    var identifier: String,
    var name: String,
    var timeZone: String,
    val isEmpty: Boolean? = null,
    var configuration: HouseConfigurationModel,
    var users: List<HouseUserModel>,
    var zones: MutableList<HouseZoneModel>,
    var schedules: MutableList<Schedule>,
    var location: HouseLocation? = null
)
