/*
 * Contract for reading the user's time-format preference synchronously and reloading it
 * asynchronously.
 */
package com.garranex.mobile.core.providers.extensions

import com.garranex.mobile.core.providers.common.localization.SupportedTimeFormat

interface IDateTimeService {
    fun getCurrentUnit(): SupportedTimeFormat

    suspend fun refreshCurrentUnit()
}
