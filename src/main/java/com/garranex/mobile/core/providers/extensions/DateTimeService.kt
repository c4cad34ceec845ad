/*
 * Caches the user's time format from IUserService. The first getCurrentUnit call loads it by
 * blocking the calling thread with runBlocking, and later calls return the cached value.
 * refreshCurrentUnit replaces the cached value from within a coroutine.
 */
package com.garranex.mobile.core.providers.extensions

import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.localization.SupportedTimeFormat
import com.garranex.mobile.core.services.IUserService
import kotlinx.coroutines.runBlocking
import org.kodein.di.generic.instance

class DateTimeService : IDateTimeService {

    private val userService: IUserService by ServiceProvider.fetch.instance()
    private var format: SupportedTimeFormat? = null

    override fun getCurrentUnit(): SupportedTimeFormat {
        if (format == null) {
            format = runBlocking {
                userService.getUserTimeFormat()
            }
        }
        return format!!
    }

    override suspend fun refreshCurrentUnit() {
        format = userService.getUserTimeFormat()
    }

}
