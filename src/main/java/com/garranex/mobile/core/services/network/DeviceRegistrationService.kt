/*
 * Runs the connectivity checks of device registration and pushes network credentials to a device,
 * writing a debug log entry before and after each step. Phone-side checks go through an
 * INetworkService taken from the Kodein container, and device-side calls go through
 * GarraNexClient.deviceService.network. Each method returns the Boolean result of its underlying
 * call unchanged.
 */
package com.garranex.mobile.core.services.network

import android.net.Network
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import com.garranex.mobile.core.providers.common.network.interfaces.INetworkService
import com.garranex.mobile.core.providers.common.network.models.LocalNetworkCredentials
import com.garranex.mobile.core.utils.RetryUtility
import org.kodein.di.TypeReference
import org.kodein.di.Instance
import org.kodein.di.TT

class DeviceRegistrationService : IDeviceRegistrationService {
    private val logger: ILogger = ServiceProvider.getLogger(DeviceRegistrationService::class)
    /**
     * The Kodein `by` delegate resolves the service on first access, so the container is not
     * needed when the object is built; null is the tag argument, which picks the untagged binding.
     */
    private val networkService: INetworkService by ServiceProvider.fetch.Instance(
        TT(object : TypeReference<INetworkService>() {}),
        null,
    )

    override suspend fun isNetworkConnected(
        credentials: LocalNetworkCredentials,
        timeoutSeconds: Int,
    ): Boolean {
        logger.debug("Network(${credentials.ssid}) Checking network connection...")
        // Only the SSID from credentials is used for this check; the timeout is forwarded as
        // given.
        val result = networkService.isConnected(credentials.ssid, timeoutSeconds)
        logger.debug("Network(${credentials.ssid}) Checking network connection, success: $result")
        return result
    }

    override suspend fun isDeviceConnected(deviceIdentifier: String, network: Network?): Boolean {
        logger.debug("Device(${deviceIdentifier}) Checking device local network connection...")
        val result = GarraNexClient.deviceService.network.isConnected(deviceIdentifier, network)
        logger.debug("Device(${deviceIdentifier}) Checking device local network connection, success: $result")
        return result
    }

    override suspend fun sendConfiguration(
        deviceIdentifier: String,
        credentials: LocalNetworkCredentials,
    ): Boolean {
        logger.debug("Device(${deviceIdentifier}) Trying to send device network configuration...")
        // The configure call is wrapped in a block that RetryUtility.await may invoke more than
        // once. The logging inside the block therefore runs on every invocation, and the value
        // returned here is whatever await yields.
        return RetryUtility.await(
            {
                GarraNexClient.deviceService.network.configure(deviceIdentifier, credentials)
                    .also {
                        logger.debug("Device(${deviceIdentifier}) Trying to send device network configuration, success: $it")
                        // The retry note is logged only for a false result. An exception thrown by
                        // configure is not caught inside this block.
                        if (!it) logger.debug("Device(${deviceIdentifier}) Trying to send device network configuration, retrying...")
                    }
            },
            15,
        )
    }
}
