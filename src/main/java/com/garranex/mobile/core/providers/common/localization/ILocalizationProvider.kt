/*
 * Contract for translating text by string or resource id, switching the app language at runtime or
 * at startup, and exposing the current language.
 */
package com.garranex.mobile.core.providers.common.localization

import android.content.Context
import android.content.res.Resources

interface ILocalizationProvider {
    fun translate(context: Context, message: String): String
    fun translate(messageIdentifier: Int): String
    suspend fun setLanguage(issuer: String?, newResources: Resources, language: String?)
    suspend fun setLanguageOnStart(issuer: String?, context: Context): Context
    val currentLanguage: LanguageInfo
}
