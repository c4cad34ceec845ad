/*
 * Base for a request that runs either against a device client locally or against the server over
 * HTTP. call picks onLocal or onRemote by destination; subclasses override the side they support,
 * and the defaults throw UnsupportedOperationException. For local calls, call gives onLocal a
 * callback that runs throwOnFail and, when a current house and telemetry exist, converts the
 * telemetry, checks the response with throwOnInvalidEndpointResponse and refreshes house
 * telemetry. The timeout, retry and mode values from the constructor are not read in this class.
 */
package com.garranex.mobile.core.network.models

import com.github.kittinunf.fuel.core.FuelError
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.client.house.status.IGarraNexHouseStatusService
import com.garranex.mobile.core.api.internal.requests.device.local.LocalResponse
import com.garranex.mobile.core.api.internal.requests.device.local.throwOnFail
import com.garranex.mobile.core.api.internal.requests.device.local.throwOnInvalidEndpointResponse
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import com.garranex.mobile.core.providers.connection.clients.IDeviceClient
import com.garranex.mobile.core.providers.extensions.TelemetryConverter
import com.garranex.mobile.core.providers.http.HttpClient
import org.kodein.di.generic.instance

abstract class HouseRequestRouterContext<TResponse>(
    val deviceIdentifier : String,
    val secondsTimeout: Int = 3,
    val retryCount: Int = 1,
    val justLocal: Boolean = false,
    val skippUdp: Boolean = false,
    var justCallOnce: Boolean = false

) {
    var logger : ILogger = ServiceProvider.getLogger(HouseRequestRouterContext::class)

    /**
     * The Kodein instance() delegate resolves this from the ServiceProvider container; it is used
     * only inside the local report callback.
     */
    private val houseStatusService : IGarraNexHouseStatusService by ServiceProvider.fetch.instance();

    @Throws(FuelError::class)
    suspend fun call(
        destination: HouseRequestRouterContextDestination,
        serverClient : HttpClient?,
        deviceClient: IDeviceClient?,
    ) : TResponse  {
        // The !! operators mean the caller must pass deviceClient for Local and serverClient for
        // Remote; a null one throws NullPointerException before onLocal or onRemote runs.
        return when(destination) {
            HouseRequestRouterContextDestination.Local -> onLocal(deviceClient!!) {
                // throwOnFail runs before the house and telemetry checks, so anything it throws
                // ends the callback at that point.
                response -> response.throwOnFail()

                val currentHouse = GarraNexClient.houseService.getCurrentHouse();
                // With no current house or no telemetry, the callback returns early and skips both
                // the conversion and the refresh.
                if(currentHouse == null || response.telemetry == null) {
                    return@onLocal;
                }

                val telemetry = TelemetryConverter.fromJObject(deviceIdentifier, response.telemetry);

                // The check runs before the refresh, so if it throws, house telemetry is not
                // refreshed for this response.
                response.throwOnInvalidEndpointResponse(
                    logger, telemetry
                )

                logger.debug("[Device:${deviceIdentifier}}] Notify about new telemetry");
                houseStatusService.refreshHouseTelemetry(
                    currentHouse, telemetry = telemetry)

            };
            HouseRequestRouterContextDestination.Remote -> onRemote(serverClient!!);
        };
    }

    /**
     * The default rejects remote use; FuelError is declared for overrides that perform HTTP calls.
     */
    @Throws(FuelError::class)
    open suspend fun onRemote(client: HttpClient) : TResponse {
        throw UnsupportedOperationException("Request is not supported in online mode");
    }

    /**
     * Only an override that passes its LocalResponse to reportCallback gets the failure check and
     * telemetry refresh built in call.
     */
    open suspend fun onLocal(
        client: IDeviceClient,
        reportCallback: suspend (response : LocalResponse) -> Unit
    ): TResponse  {
        throw UnsupportedOperationException("Request is not supported in offline mode");
    }
}
