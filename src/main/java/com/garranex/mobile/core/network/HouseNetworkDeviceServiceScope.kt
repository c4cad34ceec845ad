/*
 * Turns off caching on the given IHouseNetworkDeviceService while this scope is open. Construction
 * sets useCaching to false and close sets it back to true, so wrapping the scope in use {} turns
 * caching back on even if the block throws.
 */
package com.garranex.mobile.core.network

import com.garranex.mobile.core.network.interfaces.IHouseNetworkDeviceService
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import java.io.Closeable

/**
 * Disabling the device caching for the duration that this scope is usable
 */
internal class HouseNetworkDeviceServiceScope(
    private val service: IHouseNetworkDeviceService
) : Closeable {
    private var logger: ILogger = ServiceProvider.getLogger(HouseNetworkDeviceServiceScope::class)

    init {
        logger.debug("Disabling network caching")
        service.useCaching = false
    }

    override fun close() {
        logger.debug("Enabling network caching")
        // Sets true no matter what the value was when the scope opened.
        service.useCaching = true
    }
}
