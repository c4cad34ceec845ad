/*
 * Runs a wifi scan and returns what a LocalNetworksBroadcastReceiver collected, doing the work on
 * the IO dispatcher. loadNetworks switches wifi on if it is off, registers a new receiver and
 * retries WifiManager.startScan until it reports success. It then waits for the receiver class's
 * shared State.handled flag. Whatever the outcome (command refused, results handled, timeout or
 * exception), the receiver is unregistered and its current contents returned, so a failed scan
 * still yields whatever the receiver holds instead of an error.
 */
package com.garranex.mobile.core.providers.common.network

import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import com.garranex.mobile.core.providers.common.network.interfaces.INetworkScanner
import com.garranex.mobile.core.providers.common.network.models.LocalNetworkScanResult
import com.garranex.mobile.core.providers.common.network.receivers.LocalNetworksBroadcastReceiver
import com.garranex.mobile.core.utils.RetryUtility
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.kodein.di.Instance
import org.kodein.di.TT
import org.kodein.di.TypeReference

internal class NetworkScanner : INetworkScanner {
    private val logger: ILogger = ServiceProvider.getLogger(NetworkScanner::class)
    private val networkManagers: NetworkManagers by ServiceProvider.fetch.Instance(
        TT(object : TypeReference<NetworkManagers>() {})
    )

    /**
     * The list is assigned inside withContext and read after it returns, so only logging happens
     * on the caller's context while loadNetworks runs on Dispatchers.IO.
     */
    override suspend fun scan(timeoutSeconds: Int): List<LocalNetworkScanResult> = coroutineScope {
        logger.debug("Scan networks with $timeoutSeconds [s] timeout...")

        var networks: List<LocalNetworkScanResult> = listOf()

        withContext(Dispatchers.IO) {
            networks = loadNetworks(timeoutSeconds)

            logger.debug("Scan networks with $timeoutSeconds [s] timeout, pushing [${networks.size}] networks...")
        }

        logger.debug("Scan networks with $timeoutSeconds [s] timeout, done...")

        networks
    }

    private suspend fun loadNetworks(timeoutSeconds: Int): List<LocalNetworkScanResult> =
        coroutineScope {
            logger.debug("Trying to scan networks with $timeoutSeconds [s] timeout...")

            // Check if wifi is off and turn on.
            enableWifiInterface()

            logger.debug("Trying to scan networks, creating networks broadcast receiver.")

            // Registered before startScan so a results broadcast arriving right after the command
            // reaches it; every later path unregisters it through getCachedNetworks.
            val networksReceiver = LocalNetworksBroadcastReceiver().register()

            try {
                logger.debug("Trying to scan networks, sending scan command")

                val scanCommand = startScanning(timeoutSeconds)

                if (!scanCommand) return@coroutineScope getCachedNetworks(networksReceiver, "failed")

                logger.debug("Trying to scan networks, awating for networks")

                // Now await for results.
                val finished =
                    RetryUtility.await(
                        {
                            logger.debug("Trying to scan networks, awaiting")

                            // Reads a flag on the receiver class, not on networksReceiver, so this
                            // state is shared by every receiver instance.
                            LocalNetworksBroadcastReceiver.State.handled
                        }, timeoutSeconds
                    )

                if (finished) {
                    logger.debug("Trying to scan networks, awating for networks completed")

                    return@coroutineScope getCachedNetworks(networksReceiver, "success")
                }

                getCachedNetworks(networksReceiver, "timeout")
            } catch (e: Throwable) {
                getCachedNetworks(networksReceiver, e.message ?: "error")
            }
        }

    private suspend fun startScanning(timeoutSeconds: Int): Boolean =
        RetryUtility.await(
            {
                var result = networkManagers.wifi.startScan()

                logger.debug("Trying to scan networks, command send: $result")

                result
            }, timeoutSeconds
        )

    /**
     * Unregisters before reading, so the list is what the receiver gathered up to this point;
     * reason appears only in the debug log.
     */
    private fun getCachedNetworks(receiver: LocalNetworksBroadcastReceiver, reason: String): List<LocalNetworkScanResult> {
        logger.debug("Trying to scan networks, sending scan command [${reason}], returning cached results")

        receiver.unregister()

        return receiver.get()
    }

    private fun enableWifiInterface() {
        if (!networkManagers.wifi.isWifiEnabled) {
            logger.debug("Trying to scan networks, wifi is disabled.. starting wifi interface.")

            // No wait follows this call; startScan's retries begin right after it.
            networkManagers.wifi.isWifiEnabled = true
        }
    }
}
