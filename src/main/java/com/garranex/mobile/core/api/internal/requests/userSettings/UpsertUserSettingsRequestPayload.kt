/*
 * Bundles a user's language, temperature unit and time format preferences into one serializable
 * request payload.
 */
package com.garranex.mobile.core.api.internal.requests.userSettings

import com.garranex.mobile.core.api.internal.IPayload
import com.garranex.mobile.core.providers.common.localization.SupportedTemperatureUnit
import com.garranex.mobile.core.providers.common.localization.SupportedTimeFormat
import kotlinx.serialization.Serializable

/**
 * Fields are non-null without defaults, so every encoded payload carries all three preferences.
 */
@Serializable
data class UpsertUserSettingsRequestPayload(
    /** Preferred language. */
    var language: String,
    /** Temperature unit preference. */
    var temperatureUnit: SupportedTemperatureUnit,
    /** Time format preference. */
    var timeFormat: SupportedTimeFormat
) : IPayload
