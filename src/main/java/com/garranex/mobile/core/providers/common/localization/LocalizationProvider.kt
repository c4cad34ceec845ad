/*
 * Keeps one Resources object in a shared companion, so every instance translates with whichever
 * resources were stored last. Changing the language saves it through the user service and sets the
 * JVM default locale. setLanguageOnStart reads the saved language, runs setLanguage, then builds a
 * context carrying that locale and stores its resources. One of the setters must run before either
 * translate, since the shared resources are lateinit and throw until assigned.
 */
package com.garranex.mobile.core.providers.common.localization

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import com.garranex.mobile.core.services.IUserService
import java.util.Locale
import org.kodein.di.Instance
import org.kodein.di.TT
import org.kodein.di.TypeReference

/**
 * Keyed by ISO language code. The first entry, English, is the fallback for currentLanguage,
 * because mapOf keeps insertion order.
 */
val supportedLanguages = mapOf(
    "en" to LanguageInfo("en", "en-US", "English"),
    "pl" to LanguageInfo("pl", "pl-PL", "Polish"),
    "da" to LanguageInfo("da", "da-DK", "Dansk"),
    "de" to LanguageInfo("de", "de-DE", "Deutsch"),
    "fr" to LanguageInfo("fr", "fr-FR", "Français"),
    "it" to LanguageInfo("it", "it-IT", "Italiano"),
    "ru" to LanguageInfo("ru", "ru-RU", "русский"),
    "cs" to LanguageInfo("cs", "cs-CZ", "Čeština"),
    "sk" to LanguageInfo("sk", "sk-SK", "Slovenčina"),
    "es" to LanguageInfo("es", "es-ES", "Español"),
    "nl" to LanguageInfo("nl", "nl-NL", "Nederlands"),
    "sv" to LanguageInfo("sv", "sv-SE", "Svenska"),
    "nb" to LanguageInfo("nb", "nb-NO", "Norsk"),
    "lt" to LanguageInfo("lt", "lt-LT", "Lietuvių"),
    "hr" to LanguageInfo("hr", "hr-HR", "Hrvatski")
)

@JvmName("supportedLanguageList")
fun getSupportedLanguages() = supportedLanguages

@SuppressLint("StaticFieldLeak")
class LocalizationProvider: ILocalizationProvider {
    private companion object Configuration {
        @SuppressLint("StaticFieldLeak")
        lateinit var resources: Resources
    }

    /**
     * Uses the language set by setLanguage, or else the JVM default. For example, locale "de"
     * gives the Deutsch entry, while an unlisted code such as "pt" falls back to English.
     */
    override val currentLanguage: LanguageInfo get() = supportedLanguages[locale?.language ?: Locale.getDefault().language] ?: supportedLanguages.values.first()

    private var locale : Locale? = null

    private val userService: IUserService by ServiceProvider.fetch.Instance(TT(object : TypeReference<IUserService>() {}), null)

    private val logger: ILogger = ServiceProvider.getLogger(LocalizationProvider::class)

    override fun translate(messageIdentifier: Int): String {
        return Configuration.resources.getString(messageIdentifier)
    }

    override fun translate(context: Context, message: String): String {
        // getIdentifier returns 0 for a name with no string resource, and getString then throws
        // Resources.NotFoundException.
        val stringResourceId = Configuration.resources.getIdentifier(message, "string", context.packageName)
        return Configuration.resources.getString(stringResourceId)
    }

    override suspend fun setLanguageOnStart(issuer: String?, context: Context): Context {
        val language = userService.getUserLanguage()
        logger.debug("Setting language on start: $language")
        val resources: Resources = context.resources
        this.setLanguage(issuer, resources, language) // Set persisted language.
        // Runs after setLanguage so that locale is no longer null; the layout direction follows
        // the same locale.
        val configuration = context.resources.configuration.apply {
            setLocale(locale)
            setLayoutDirection(locale)
        }
        val newContext = context.createConfigurationContext(configuration)
        // Later translate calls read from the new context's resources, not the ones setLanguage
        // stored just above.
        Configuration.resources = newContext.resources
        return newContext
    }

    override suspend fun setLanguage(issuer: String?, newResources: Resources, language: String?) {
        // A null language reuses the saved one, so the call then only reapplies it.
        val newLanguage = language ?: userService.getUserLanguage()
        logger.debug("Changing language: $newLanguage")
        val newLocale = Locale(newLanguage)
        userService.setUserLanguage(newLanguage) // Save user language.
        this.locale = newLocale
        // Sets the process-wide default, which every Locale.getDefault() caller sees, not just
        // this provider.
        Locale.setDefault(newLocale)
        Configuration.resources = newResources // Set app resources to use this locale.
    }
}
