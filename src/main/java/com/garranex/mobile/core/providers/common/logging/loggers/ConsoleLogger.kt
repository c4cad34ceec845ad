/*
 * Forwards debug and error messages to Timber, prefixing each with its namespace in brackets, so
 * namespace "Toast" with message "hi" is logged as "[Toast] hi".
 */
package com.garranex.mobile.core.providers.common.logging.loggers

import timber.log.Timber

class ConsoleLogger(private val namespace: String) : ILogger {
    override fun debug(message: String) {
        Timber.d(formatMessage(message))
    }

    override fun error(message: String, exception: Throwable) {
        Timber.e(exception, formatMessage(message))
    }

    private fun formatMessage(message: String) = "[$namespace] $message"
}
