/*
 * Keeps user language, temperature unit and time format in the injected storage provider: getters
 * read userPreferences() and setters mutate it inside updateUserPreferences. A Locale built from
 * the language string is also cached in memory, and the locale property uses it, else the system
 * default.
 */
package com.garranex.mobile.core.services

import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.localization.SupportedTemperatureUnit
import com.garranex.mobile.core.providers.common.localization.SupportedTimeFormat
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import com.garranex.mobile.core.providers.common.storage.IStorageProvider
import org.kodein.di.generic.instance
import java.util.Locale

class UserService : IUserService {
    private val store: IStorageProvider by ServiceProvider.fetch.instance()
    private val logger: ILogger = ServiceProvider.getLogger(UserService::class)
    /**
     * Set only by setUserLanguage(String?); the Locale overload persists the language but leaves
     * this cache untouched.
     */
    private var cachedLocale: Locale? = null
    override suspend fun getUserLanguage(): String? {
       return store.userPreferences().language
    }
    override suspend fun setUserLanguage(language: String?) {
        logger.debug("Setting language to: $language")
        // A null language makes the Locale constructor throw NullPointerException before anything
        // is cached or stored.
        cachedLocale = Locale(language)
        setUserLanguage(cachedLocale!!)
    }
    override suspend fun setUserLanguage(locale: Locale) {
        store.updateUserPreferences {
            it.language = locale.language
        }
    }
    override suspend fun getUserTemperatureUnit(): SupportedTemperatureUnit? {
        return store.userPreferences().temperatureUnit
    }
    override suspend fun getUserTimeFormat(): SupportedTimeFormat {
        return store.userPreferences().timeFormat ?: SupportedTimeFormat.T24
    }
    override suspend fun setUserTemperatureUnit(unit: SupportedTemperatureUnit?) {
        store.updateUserPreferences {
            // A null unit leaves the stored temperature unit unchanged, whereas setUserTimeFormat
            // stores null as given.
            it.temperatureUnit = unit ?: return@updateUserPreferences
        }
    }
    override suspend fun setUserTimeFormat(unit: SupportedTimeFormat?) {
        store.updateUserPreferences {
            it.timeFormat = unit
        }
    }
    // Falls back to the system locale until a language has been set
    override val locale: Locale
        get() = cachedLocale ?: Locale.getDefault()
}
