package com.garranex.mobile.core.providers.common.network

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import com.garranex.mobile.core.providers.common.network.interfaces.INetworkService
import com.garranex.mobile.core.providers.common.network.models.LocalNetwork
import com.garranex.mobile.core.providers.common.network.models.LocalNetworkCredentials
import com.garranex.mobile.core.providers.common.network.models.LocalNetworkType
import com.garranex.mobile.core.providers.common.network.models.NetworkInformation
import com.garranex.mobile.core.utils.RetryUtility
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.kodein.di.generic.instance
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Connects to a local Wi-Fi access point by SSID, using WifiManager below API 29 and a
 * WifiNetworkSpecifier request from API 29 on.
 */
class NetworkService : INetworkService {
    private val logger: ILogger = ServiceProvider.getLogger(NetworkService::class)
    private val networkManagers: NetworkManagers by ServiceProvider.fetch.instance()

    override suspend fun isConnected(name: String, timeoutSeconds: Int, network: Network?): Boolean =
        withContext(Dispatchers.IO) {
            // The check is retried until the current SSID matches name, ignoring case, or
            // timeoutSeconds runs out.
            RetryUtility.await(
                {
                    logger.debug("Checking network connection...")
                    val currentNetwork = get(network)
                    if (currentNetwork != null) {
                        logger.debug("Checking network connection, is conneted to '${currentNetwork.ssid}', expected: '${name}' ?")
                    } else {
                        logger.debug("Checking network connection, is not conneted yet, expected: '${name}' ?")
                    }

                    currentNetwork != null
                            && currentNetwork.ssid.equals(name, true)
                },
                timeoutSeconds
            )
        }

    override fun get(network: Network?): NetworkInformation? {
        return networkManagers.get(network)
    }

    override suspend fun connect(
        credential: LocalNetworkCredentials,
        type: LocalNetworkType,
        timeoutSeconds: Int,
        onSucces: suspend (Network?) -> Unit
    ) {
        //On API < 29, we can use the public WifiManager APIs to connect to a Wi-Fi access point.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val network = connectWithNetworkManager(credential, type, timeoutSeconds)
            // A missing network or id counts as failure. On success this path passes null to
            // onSucces, because no specific Network is bound.
            if (network?.id == null) {
                throw Exception("Not connected")
            }
            onSucces(null)
            return
        }

        //On API >= 29, we must create and use a NetworkSpecifier.
        //The NetworkSpecifier should contain the credentials necessary to connect to your Wi-Fi access point.
        val result = withContext(Dispatchers.IO) {
            connect(credential)
        }

        // The process is still bound to the requested network here, so traffic from onSucces goes
        // over it. Unbinding and unregistering happen only after onSucces returns or throws.
        try {
            onSucces(result.second)
        } finally {
            //Unbind the process from the local wifi network and release the network request
            networkManagers.network.bindProcessToNetwork(null)
            // Unregistering releases the request. The callback returned by the private connect is the
            // same object that was registered.
            networkManagers.network.unregisterNetworkCallback(result.first)
        }
    }

    /**
     * Suspends until the system reports the requested network available or unavailable.
     */
    private suspend fun connect(credentials: LocalNetworkCredentials): Pair<ConnectivityManager.NetworkCallback, Network> =
        suspendCancellableCoroutine { cont ->
            //build network specifier to connect to local hotspot
            //setSsid, setBssid, setWpa2Passphrase, or setWpa3Passphrase methods of the builder class.
            val specifier =
                WifiNetworkSpecifier.Builder()
                    .setSsid(credentials.ssid)
                    .setWpa2Passphrase(credentials.password ?: "")
                    .build()

            //build network request
            val myNetworkRequest = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier)
                .build()

            //get connectivity manager
            val connectivityManager = networkManagers.network

            //ask for network
            connectivityManager.requestNetwork(
                myNetworkRequest,
                object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        super.onAvailable(network)
                        // Binding comes before resume so the process already routes over this
                        // network when the caller continues. The request drops
                        // NET_CAPABILITY_INTERNET, so the access point need not offer internet.
                        connectivityManager.bindProcessToNetwork(network)
                        // The callback is returned with the network so it can be unregistered
                        // later.
                        cont.resume(this to network)
                    }

                    override fun onUnavailable() {
                        super.onUnavailable()
                        // A request that cannot be satisfied ends the suspension with an exception
                        // instead of hanging.
                        cont.resumeWithException(Exception("onUnavailable network"))
                    }
                })
        }

    private suspend fun connectWithNetworkManager(
        credential: LocalNetworkCredentials,
        type: LocalNetworkType,
        timeout: Int
    ): LocalNetwork? = //On API < 29, we can use the public WifiManager APIs to connect to a Wi-Fi access point.
        withContext(Dispatchers.IO) {

            logger.debug("Trying to connect to wifi network: ${credential.ssid}...")

            //Get the list of networks that have already been configured:
            var network =
                getNetwork(credential.ssid)        //Check if already present in the existing networks.

            // A configured entry is reused. A new one is added only for LocalNetworkType.Device,
            // so other types yield null when unknown.
            if (network?.id != null) { //The network is already known.
                logger.debug("Trying to update wifi networks, ${credential.ssid} found")

            } else if (type == LocalNetworkType.Device) { //add new network
                logger.debug("Trying to update wifi networks, ${credential.ssid} adding")
                network = addNetwork(credential, timeout)
            }

            if (network == null) {
                return@withContext null
            }

            logger.debug("Trying to connect to wifi network, trying to connect...")

            // Connect to the network
            return@withContext if (connectToNetwork(network, timeout)) {
                network
            } else {
                logger.debug("Trying to connect to wifi network, failed to connect to network")
                null
            }
        }


    private suspend fun connectToNetwork(network: LocalNetwork, timeout: Int): Boolean =
        try {
            withContext(Dispatchers.IO) {

                // Disconnect current network
                networkManagers.wifi.disconnect()

                logger.debug("Network disconnected enabling network")

                // Enable the network
                if (!networkManagers.wifi.enableNetwork(network.id!!, true)) {
                    logger.debug("Failed to enable network")
                    return@withContext false
                }

                logger.debug("Network has been enabled, reconnecting networks")

                // Reconnect to the network
                if (!networkManagers.wifi.reconnect()) {
                    logger.debug("Network has been enabled, reconnecting networks failed")
                    return@withContext false
                }

                logger.debug("Reconnected checking anyway")

                // Wait for the connection to succeed
                val isConnected = isConnected(network.name, timeout)
                if (isConnected) {
                    return@withContext true
                } else {
                    logger.debug("Connected network is different than expected")
                    return@withContext false
                }
            }
        } catch (ex: Throwable) {
            logger.debug("Trying to connect to wifi network - failed: ${ex.message}")
            false
        }


    private suspend fun addNetwork(
        credential: LocalNetworkCredentials,
        timeout: Int
    ): LocalNetwork? {

        logger.debug("Trying to update wifi networks, adding ${credential.ssid}...")


        // Add the network
        if (networkManagers.wifi.addNetwork(credential.toWifiConfiguration()) == -1) {
            logger.debug("Trying to update wifi networks, failed to add network info")
            return null
        }

        logger.debug("Trying to update wifi networks, completed")

        // The await result is not checked. The lookup is repeated, so null comes back if the entry
        // never became visible before the timeout.
        return run {
            val command = { getNetwork(credential.ssid) }
            // Wait for the network to be visible
            RetryUtility.await(
                {
                    logger.debug("Trying to update wifi networks, awaiting for network to be visible")
                    command() != null
                }, timeout
            )
            command()
        }
    }

    private fun getNetwork(name: String): LocalNetwork? {
        val networks = networkManagers.wifi.configuredNetworks.map {
            LocalNetwork(it.SSID, it.networkId)
        }
        for (network in networks) {
            // Configured SSIDs may be stored in quotes, so "\"Lab\"" becomes Lab before the
            // case-insensitive comparison with name.
            network.name = format(network.name)
            if (network.name.equals(name, true)) {
                logger.debug("(Network:$name) found - $network")
                return network
            }
        }
        logger.debug("(Network:$name) not found")

        return null
    }

    /**
     * Quotes are removed only when present at both ends. "Lab" and "\"Lab" stay unchanged.
     */
    private fun format(ssid: String): String = ssid.removeSurrounding("\"")
}
