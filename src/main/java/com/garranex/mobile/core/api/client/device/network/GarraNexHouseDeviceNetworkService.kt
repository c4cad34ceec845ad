/*
 * Talks to a house device over the local network in two ways: checking reachability through the
 * shared request router, and pushing Wi-Fi credentials through a dedicated DeviceClient.
 * isConnected wraps the serial number in a router context built from this class's fixed timeout
 * and retry count. configure points a client at the configured access point address, sends a
 * secure-communication request and an API port request, and sends the network configuration last.
 * A private helper parses configuration strings into primitive types.
 */
package com.garranex.mobile.core.api.client.device.network

import android.net.Network

import com.garranex.mobile.core.api.internal.requests.device.local.configuration.SetApiPortLocalRequestRequest
import com.garranex.mobile.core.api.internal.requests.device.local.configuration.SetSecureCommunicationLocalRequest
import com.garranex.mobile.core.api.internal.requests.device.local.network.ConfigureNetworkRequest
import com.garranex.mobile.core.api.internal.requests.device.local.throwOnFail
import com.garranex.mobile.core.network.interfaces.IRequestRouter
import com.garranex.mobile.core.network.models.HouseRequestRouterContext
import com.garranex.mobile.core.providers.common.configuration.IConfigurationProvider
import com.garranex.mobile.core.providers.common.configuration.models.ConfigurationOption
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import com.garranex.mobile.core.providers.common.network.models.LocalNetworkCredentials
import com.garranex.mobile.core.providers.connection.DeviceClientConfiguration
import com.garranex.mobile.core.providers.connection.clients.DeviceClient
import com.garranex.mobile.core.providers.extensions.DateTime
import com.garranex.mobile.core.providers.http.interceptors.ResponseInterceptor

import org.kodein.di.Instance
import org.kodein.di.TT
import org.kodein.di.TypeReference

internal class GarraNexHouseDeviceNetworkService: IGarraNexHouseDeviceNetworkService {

    private val logger: ILogger = ServiceProvider.getLogger(GarraNexHouseDeviceNetworkService::class)

    /**
     * These values are used only by isConnected, through the router context; configure relies on
     * the client's own timeout list instead.
     */
    private val secondsTimeout = 10
    private val retryCount = 6

    /**
     * Both dependencies are obtained by delegating to the service container rather than passed in,
     * so the class takes no constructor parameters.
     */
    private val requestRouter: IRequestRouter by ServiceProvider.fetch.Instance(TT(object : TypeReference<IRequestRouter>() {}), null)
    private val configurationProvider: IConfigurationProvider by ServiceProvider.fetch.Instance(TT(object : TypeReference<IConfigurationProvider>() {}), null)

    override suspend fun isConnected(serialNumber: String, network: Network?): Boolean
    {
        logger.debug("[device:${serialNumber}] Can connect locally...")
        // The anonymous subclass fixes the result type to Boolean and carries a timeout of 10 and
        // 6 retries.
        val context = object : HouseRequestRouterContext<Boolean>(serialNumber, secondsTimeout, retryCount) {}
        val success = requestRouter.isConnected(context, network)
        logger.debug("[device:${serialNumber}] Can connect locally, success: ${success}.")
        return success
    }

    override suspend fun configure(serialNumber: String, credentials: LocalNetworkCredentials): Boolean
    {
        val ssid = credentials.ssid
        val psw = credentials.password
        val request = ConfigureNetworkRequest(serialNumber, ssid, psw, DateTime.epochUnixNow())
        logger.debug("[device:${serialNumber}] Configure network with ssid ${ssid}...")

        val accessPointAddress = this.configurationProvider.getConfiguration(ConfigurationOption.APP_DEVICE_ACCESS_POINT_ADDRESS.name).toString()
        // Errors reported through the response interceptor are only logged by this callback and
        // are not rethrown.
        val defaultConfiguration = DeviceClientConfiguration(accessPointAddress, false, true,
            { e: ResponseInterceptor.ResponseErrorModel ->
            logger.debug("Remote server api call failed, ${e}")
        })

        val client = DeviceClient(defaultConfiguration)

        client.overideTimeoutsRange(mutableListOf(
            1000,
            2000,
            3000,
            4000,
            5000,
            6000,
            10000
        ))

        // The responses to this request and to the API port request are discarded, so their
        // failure does not stop the network request that follows.
        val requestSecure    = SetSecureCommunicationLocalRequest(serialNumber, 0, DateTime.epochUnixNow())
        client.send(requestSecure)

        var apiPort    = this.configurationProvider.getConfiguration(ConfigurationOption.DEVICE_API_SERVER.name).toString()
        // apiPort is a String, so T is inferred as String and the helper returns the value
        // unchanged; for example, "8080" stays "8080".
        apiPort = convertValueToSharedPreferenceType(apiPort)

       val requestApi    = SetApiPortLocalRequestRequest(serialNumber, 80, apiPort, DateTime.epochUnixNow())
       client.send(requestApi)

        val response = client.send(request)
        // Only the network request's response is checked, and true is returned only once
        // throwOnFail returns.
        response.throwOnFail()
        logger.debug("[device:${serialNumber}] Configure network, success: ${response}.")
        return true
    }
}

// Parses a stored configuration string into the requested primitive type.
private inline fun <reified T> convertValueToSharedPreferenceType(value: String): T {
    // Dispatches on the reified type. For Int, "42" becomes 42, while non-numeric text makes toInt
    // throw NumberFormatException. toBoolean gives true only for "true" in any letter case. Any
    // other type throws.
    return when (T::class) {
        Int::class -> value.toInt() as T
        Long::class -> value.toLong() as T
        Boolean::class -> value.toBoolean() as T
        String::class -> value as T
        else -> throw Exception("Method not implemented for type ${T::class.simpleName}")
    }
}
