/*
 * Holds a user's language, temperature unit, layout, login and time-format settings as a
 * JSON-storable entity. It builds defaults that follow the device language when it is supported
 * and otherwise fall back to the first supported language.
 */
package com.garranex.mobile.core.providers.common.storage.models

import com.garranex.mobile.core.providers.common.localization.SupportedTemperatureUnit
import com.garranex.mobile.core.providers.common.localization.SupportedTimeFormat
import com.garranex.mobile.core.providers.common.localization.getSupportedLanguages
import com.garranex.mobile.core.providers.common.storage.engine.JsonStorageEntity
import java.util.Locale
import kotlinx.serialization.Serializable

@Serializable
data class UserPreferences(
    var language: String,
    var temperatureUnit: SupportedTemperatureUnit,
    var gridOption: Int = 1,
    var groupOption: Int = 1,
    var loginOption: LoginOptionType? = LoginOptionType.Internal,
    var timeFormat: SupportedTimeFormat? = SupportedTimeFormat.T24
) : JsonStorageEntity() {

    companion object {
        // Uses the device language if supported, otherwise the first supported language
        fun default(): UserPreferences {
            // Only the language code of the default locale is used, so a locale such as "de_AT"
            // gives "de" and its region is ignored.
            val language = Locale.getDefault().language

            for (entry in getSupportedLanguages()) {
                if (entry.value.language.equals(language, ignoreCase = true)) {
                    // The device's own string is stored, not the entry's, so its letter case is
                    // kept as the locale reports it.
                    return UserPreferences(
                        language = language,
                        temperatureUnit = SupportedTemperatureUnit.Celsius
                    )
                }
            }

            // first() throws NoSuchElementException if getSupportedLanguages() returns an empty
            // map.
            return UserPreferences(
                language = getSupportedLanguages().values.first().language,
                temperatureUnit = SupportedTemperatureUnit.Celsius
            )
        }
    }

}
