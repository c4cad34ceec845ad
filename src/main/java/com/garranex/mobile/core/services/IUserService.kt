/*
 * Declares suspending accessors for a user's language, temperature unit and time format
 * preferences, plus a non-suspending locale property.
 */
package com.garranex.mobile.core.services

import com.garranex.mobile.core.providers.common.localization.SupportedTemperatureUnit
import com.garranex.mobile.core.providers.common.localization.SupportedTimeFormat
import java.util.Locale

interface IUserService {
    suspend fun getUserLanguage(): String?
    suspend fun setUserLanguage(language: String?)
    suspend fun getUserTemperatureUnit(): SupportedTemperatureUnit?
    suspend fun getUserTimeFormat(): SupportedTimeFormat
    suspend fun setUserTemperatureUnit(unit: SupportedTemperatureUnit?)
    suspend fun setUserTimeFormat(unit: SupportedTimeFormat?)
    val locale: Locale
    suspend fun setUserLanguage(locale: Locale)
}
