/*
 * Pulls notifications for a house on the IO dispatcher and swallows any throwable, so callers
 * never get an exception or the Boolean.
 */
package com.garranex.mobile.fragments.devices.details

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadNotifications(houseIdentifier: String) {
    try {
        withContext(Dispatchers.IO) {
            pullNotifications(houseIdentifier)
        }
    } catch (e: Throwable) {
        // failures while pulling notifications are ignored
    }
}
