/*
 * Two-level logging contract: plain debug text, and errors that carry a Throwable.
 */
package com.garranex.mobile.core.providers.common.logging.loggers

interface ILogger {
    fun debug(message: String)
    fun error(message: String, exception: Throwable)
}
