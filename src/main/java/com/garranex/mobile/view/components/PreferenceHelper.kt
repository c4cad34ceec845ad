/*
 * Keeps one process-wide wrapper over the "preferences" SharedPreferences file, created by
 * initialize and read through getInstance.
 */
package com.garranex.mobile.view.components

import android.content.Context
import android.content.SharedPreferences

/**
 * Device-wide preferences read before any service starts (the theme).
 */
class PreferenceHelper private constructor(private val preferences: SharedPreferences) {

    companion object {
        private lateinit var instance: PreferenceHelper

        fun initialize(context: Context) {
            instance = PreferenceHelper(context.getSharedPreferences("preferences", Context.MODE_PRIVATE))
        }

        /**
         * Throws when called before initialize, since instance is lateinit.
         */
        fun getInstance(): PreferenceHelper = instance
    }

    /**
     * A key never written reads as false.
     */
    fun getBoolean(key: String): Boolean = preferences.getBoolean(key, false)

    /**
     * apply writes in the background, so the call returns before the value reaches disk.
     */
    fun setBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()
}
