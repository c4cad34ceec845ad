/*
 * Holds a requested zone temperature, its command lifetime and an optional duration in seconds.
 */
package com.garranex.mobile.fragments.zones.details

import com.garranex.mobile.core.api.models.schedule.CommandLifetime

data class TemperatureSettings(
    val zone: String,
    val lifetime: CommandLifetime,
    val temperature: Double,
    val durationSeconds: Long?
)
