/*
 * Supplies loggers by building a new ConsoleLogger on every call, so the requested namespace is
 * carried into each message that logger writes.
 */
package com.garranex.mobile.core.providers.common.logging

import com.garranex.mobile.core.providers.common.logging.loggers.ConsoleLogger
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger

class LoggerProvider : ILoggerProvider {
    override fun get(namespace: String): ILogger = ConsoleLogger(namespace)
}
