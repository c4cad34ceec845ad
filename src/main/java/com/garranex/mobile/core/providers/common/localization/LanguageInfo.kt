package com.garranex.mobile.core.providers.common.localization

/**
 * Value-compared record of a language, its code and its name.
 */
data class LanguageInfo(
        val language: String,
        val languageCode: String,
        val languageName: String
)
