/*
 * Polls a suspending callback until it returns true, and returns false once the timeout has
 * passed; a thrown error counts as a false result unless ignoreExceptions is false, in which case
 * it is rethrown wrapped.
 */
package com.garranex.mobile.core.utils

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay

object RetryUtility {
    suspend fun await(
            callback: suspend () -> Boolean,
            timeoutSeconds: Int = 5,
            sleepSeconds: Long = 1,
            ignoreExceptions: Boolean = true): Boolean {
        val startTime = time()
        val timeoutMs = TimeUnit.SECONDS.toMillis(timeoutSeconds.toLong())
        while (true) {
            try {
                if (callback.invoke()) return true

            } catch (error: Throwable) {
                if (!ignoreExceptions) {
                    throw Exception("Exception found while awaiting for action result", error)
                }
            }

            // Elapsed time is checked only after an attempt, so the callback runs at least once;
            // with the defaults it gets about six tries.
            if ((time() - startTime) > timeoutMs) return false

            delay(1000 * sleepSeconds)
        }
    }

    private fun time() = System.currentTimeMillis()

}
