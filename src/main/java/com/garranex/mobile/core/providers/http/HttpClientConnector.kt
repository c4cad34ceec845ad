package com.garranex.mobile.core.providers.http

import com.garranex.mobile.core.providers.common.configuration.IConfigurationProvider
import com.garranex.mobile.core.providers.common.configuration.models.ConfigurationOption
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.kodein.di.generic.instance

/**
 * Class for internet connection checking
 */
object HttpClientConnector {
    /**
     * Logger instance
     */
    val logger: ILogger = ServiceProvider.getLogger(HttpClientConnector::class)

    /**
     * Configuration provider, source of the address the check connects to
     */
    private val configurationProvider: IConfigurationProvider by ServiceProvider.fetch.instance()

    /**
     * Method checking whether the device is connected to network
     *
     * @param[timeout] connection timeout
     */
    suspend fun hasInternetConnected(timeout: Int = 1500) = withContext(Dispatchers.IO) {
        // The outer catch also covers failures before the connect, such as creating the socket, so
        // the caller always gets a Boolean.
        try {
            logger.debug("Sending ping...")
            val socket = Socket()
            val address = InetSocketAddress(
                configurationProvider.getConfiguration(ConfigurationOption.APP_CORE_CONNECTIVITY_CHECK_HOST.name).toString(),
                configurationProvider.getConfiguration(ConfigurationOption.APP_CORE_CONNECTIVITY_CHECK_PORT.name).toString().toInt()
            )

            return@withContext try {
                // This is a TCP connect to the configured host and port (as shipped, a public DNS
                // server's port 53), not an ICMP ping. It blocks for up to timeout milliseconds
                // (1500 by default) on the IO dispatcher.
                socket.connect(address, timeout)
                socket.close()
                logger.debug("Sending ping, success")
                true
            } catch (e: Throwable) {
                // A timeout, refused connection or unreachable network all report false.
                logger.debug("Sending ping, failed: $e")
                false
            }
        }
        catch (exception: Throwable) {
            logger.debug("Sending ping, failed: $exception")
            return@withContext false
        }
    }
}
