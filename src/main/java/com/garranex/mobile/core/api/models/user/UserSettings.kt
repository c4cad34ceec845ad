/*
 * Holds a user's language, temperature-unit and time-format preferences as a kotlinx-serializable
 * record; only language and temperature unit can be reassigned.
 */
package com.garranex.mobile.core.api.models.user

import com.garranex.mobile.core.providers.common.localization.SupportedTemperatureUnit
import com.garranex.mobile.core.providers.common.localization.SupportedTimeFormat
import kotlinx.serialization.Serializable

/**
 * timeFormat falls back to T24 when omitted or missing from decoded input, while an explicit null
 * stays null.
 */
@Serializable
data class UserSettings(
    var language: String,
    var temperatureUnit: SupportedTemperatureUnit,
    val timeFormat: SupportedTimeFormat? = SupportedTimeFormat.T24
)
