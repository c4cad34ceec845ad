/*
 * Contract for obtaining a logger tagged with a given namespace string.
 */
package com.garranex.mobile.core.providers.common.logging

import com.garranex.mobile.core.providers.common.logging.loggers.ILogger

interface ILoggerProvider {
    fun get(namespace: String): ILogger
}
