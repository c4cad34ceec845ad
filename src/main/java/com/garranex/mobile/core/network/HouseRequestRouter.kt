/*
 * Sends a device request either over the local house network straight to the device's endpoint or
 * to a remote server, and returns the result tagged with the route that produced it. call can wrap
 * the work in a HouseNetworkDeviceServiceScope, and callInternal then uses the Wi-Fi state and
 * current SSID to decide whether local routing is tried. routeCall looks up the device endpoint,
 * calls the device through a fresh DeviceClient, and on failure may drop the stored endpoint and
 * fall back to callRemoteServer. Both routes share one HttpClient and one error callback.
 */
package com.garranex.mobile.core.network

import android.net.Network
import com.garranex.mobile.core.api.internal.requests.device.local.InvalidDeviceEndpoint
import com.garranex.mobile.core.network.interfaces.IHouseNetworkDeviceService
import com.garranex.mobile.core.network.interfaces.IRequestRouter
import com.garranex.mobile.core.network.models.HouseRequestRouterContext
import com.garranex.mobile.core.network.models.HouseRequestRouterContextDestination.Local
import com.garranex.mobile.core.network.models.HouseRequestRouterContextDestination.Remote
import com.garranex.mobile.core.network.models.query.SingleDeviceEndpointQuery
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import com.garranex.mobile.core.providers.common.network.NetworkManagers
import com.garranex.mobile.core.providers.connection.DeviceClientConfiguration
import com.garranex.mobile.core.providers.connection.clients.DeviceClient
import com.garranex.mobile.core.providers.connection.clients.IDeviceClient
import com.garranex.mobile.core.providers.http.HttpClient
import com.garranex.mobile.core.providers.http.HttpClientFactory
import com.garranex.mobile.core.providers.http.interceptors.ResponseInterceptor
import com.garranex.mobile.core.services.house.IHouseNetworksService
import java.net.NoRouteToHostException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.kodein.di.generic.instance

class HouseRequestRouter : IRequestRouter {
    private val houseNetworkDeviceService: IHouseNetworkDeviceService by ServiceProvider.fetch.instance()
    private val houseNetworksService: IHouseNetworksService by ServiceProvider.fetch.instance()
    var logger: ILogger = ServiceProvider.getLogger(HouseRequestRouter::class);

    /**
     * A new handler is built on every read of this property, and it only logs the exception.
     */
    override val defaultExceptionHandler: CoroutineExceptionHandler
        get() = CoroutineExceptionHandler { _, e ->
            logger.debug("GetDeviceTelemetry - error ${e}");
        }

    private val networkManagers: NetworkManagers by ServiceProvider.fetch.instance()
    /**
     * Passed both to the shared HttpClient and to every DeviceClient configuration, so errors on
     * either route are logged the same way.
     */
    private val httpClientErrorCallback: (e: ResponseInterceptor.ResponseErrorModel) -> Unit = { e ->
        logger.debug("Remote server api call failed, $e");
    }
    /**
     * Created once per router, and handed to context.call for both Local and Remote calls.
     */
    private val httpClient: HttpClient = HttpClientFactory.create {
        httpClientErrorCallback(it)
    }

    /**
     * Probes reachability by looking up the endpoint only, passing false where routeCall passes
     * context.skippUdp. A missing endpoint or any thrown exception gives false.
     */
    override suspend fun <TResponse> isConnected(
        context: HouseRequestRouterContext<TResponse>,
        network: Network?
    ): Boolean {
        logger.debug("(Device:${context.deviceIdentifier}) Trying to connect with device...")
        try {
            val query = SingleDeviceEndpointQuery.forDevice(context)
            val result = houseNetworkDeviceService.getDeviceEndpoint(query, false, network)
            val connected = result != null
            logger.debug("(Device:${context.deviceIdentifier}) Trying to connect with device, done connected: ${connected}.")
            return connected
        } catch (ex: Throwable) {
            logger.debug("(Device:${context.deviceIdentifier}) Trying to connect with device, failed: ${ex.message}.");
            return false;
        }
    }

    override suspend fun <TResponse> call(
        context: HouseRequestRouterContext<TResponse>,
        withoutCaching: Boolean,
        withoutNetworkCheck: Boolean,
        network: Network?
    ): HouseRequestRouterResponse<TResponse> {
        // The scope is closed by use once callInternal returns or throws. Without this flag the
        // service is called directly.
        if (withoutCaching) {
            return HouseNetworkDeviceServiceScope(houseNetworkDeviceService).use {
                callInternal(context, withoutNetworkCheck, network);
            }
        } else {
            return callInternal(context, withoutNetworkCheck, network);
        }
    }

    private suspend fun <TResponse> callInternal(
        context: HouseRequestRouterContext<TResponse>,
        withoutNetworkCheck: Boolean,
        network: Network?
    ): HouseRequestRouterResponse<TResponse> {
        // Skips the Wi-Fi and SSID check and goes straight to local routing.
        if (withoutNetworkCheck) {
            return routeCall(context, network = network);
        }

        val currentSsid = houseNetworksService.getCurrent();
        val wifiEnabled = networkManagers.isWifiEnabled();

        logger.debug("(Device:${context.deviceIdentifier}) Network context(current:${currentSsid}) wifi enabled: ${wifiEnabled}");

        // Both conditions must hold to try the local route. For example, Wi-Fi enabled but
        // getCurrent returning null sends the request to the remote server.
        return if (wifiEnabled && currentSsid != null) {
            logger.debug("(Device:${context.deviceIdentifier}) Routing...");
            routeCall(context, network = network)
        } else {
            logger.debug("(Device:${context.deviceIdentifier}) Current WIFI network not found, calling remote server...");
            callRemoteServer(context)
        }
    }

    /**
     * retry limits recursion, so after an InvalidDeviceEndpoint the local route is tried at most
     * twice in total. This endpoint lookup sits outside the try, so an exception here reaches the
     * caller.
     */
    private suspend fun <TResponse> routeCall(
        context: HouseRequestRouterContext<TResponse>,
        retry: Boolean = false,
        network: Network? = null
    ): HouseRequestRouterResponse<TResponse> {
        val query = SingleDeviceEndpointQuery.forDevice(context);
        logger.debug("(Device:${context.deviceIdentifier}) [${Local.name}] Pulling connection info using :${query})");
        val deviceEndpoint =
            houseNetworkDeviceService.getDeviceEndpoint(query, context.skippUdp, network);

        // With no known endpoint the local route is not tried. A local-only request gets an empty
        // Local response, any other request goes straight to the remote server.
        if (deviceEndpoint == null) {
            if (context.justLocal) {
                return HouseRequestRouterResponse(null, Local);
            }
            return callRemoteServer(context);
        }

        try {
            logger.debug("(Device:${context.deviceIdentifier}) [${Local.name}] trying using local network...");
            // A new client is built for each attempt from the looked-up endpoint and the context's
            // justCallOnce flag.
            val client = createClient(deviceEndpoint, context.justCallOnce);
            return HouseRequestRouterResponse(context.call(Local, httpClient, client), Local);
        } catch (ex: Throwable) {
            // A stale endpoint is dropped and the local route is tried once more
            if (ex is InvalidDeviceEndpoint && !retry) {
                clean(context);
                return routeCall(context, true, network);
            }
            // Local-only requests never fall back to the remote server. Any local failure becomes
            // an empty Local response.
            if (context.justLocal) {
                logger.debug("(Device:${context.deviceIdentifier}) [${Local.name}] failed: ${ex.message}");
                return HouseRequestRouterResponse(null, Local);
            }
            logger.debug("(Device:${context.deviceIdentifier}) [${Local.name}] pushing request error: ${ex.message}");
            // NonCancellable lets the cleanup and the remote fallback run even when the local call
            // failed because the coroutine was cancelled.
            return withContext(NonCancellable) {
                // Cancellation and no-route errors keep the stored endpoint. Any other error
                // removes it through clean before the remote call.
                when (ex) {
                    is CancellationException, is NoRouteToHostException -> {}
                    else -> {
                        logger.debug("(Device:${context.deviceIdentifier}) [${Local.name}] network info update, checking...");
                        clean(context);
                    }
                }
                callRemoteServer(context);
            };
        }
    }

    /**
     * Used by routeCall both before a retry and before falling back to remote. It only asks the
     * service to remove the endpoint stored for this device identifier.
     */
    internal suspend fun <TResponse> clean(context: HouseRequestRouterContext<TResponse>) {
        logger.debug("(Device:${context.deviceIdentifier}) [${Local.name}] Removing device endpoint...");
        houseNetworkDeviceService.removeDeviceEndpoint(context.deviceIdentifier);
        logger.debug("(Device:${context.deviceIdentifier}) [${Local.name}] Removing device endpoint, routing deactivated...");
    }

    internal suspend fun <TResponse> callRemoteServer(
        context: HouseRequestRouterContext<TResponse>
    ): HouseRequestRouterResponse<TResponse> {
        logger.debug("(Device:${context.deviceIdentifier}) [${Remote.name}] trying using remote network");
        // Every Throwable, cancellation included, is swallowed and turned into an empty Remote
        // response, so callers cannot tell a failure from a null result.
        return try {
            HouseRequestRouterResponse(context.call(Remote, httpClient, null), Remote);
        } catch (ex: Throwable) {
            logger.debug("(Device:${context.deviceIdentifier}) [${Remote.name}] failed: ${ex.message}");
            HouseRequestRouterResponse(null, Remote);
        }
    }

    /**
     * Only the endpoint and justCallOnce vary per call. The third configuration value is always
     * false, and the shared error callback is reused.
     */
    @Throws(Exception::class)
    private fun createClient(endpoint: String, justCallOnce: Boolean): IDeviceClient {
        return DeviceClient(
            DeviceClientConfiguration(
                endpoint,
                justCallOnce,
                false,
                httpClientErrorCallback
            )
        );
    }
}
