/*
 * Pushes temperature and heating-coefficient changes to house devices. changeTemperature first
 * stores the new set temperature on the zone through the house service. It then builds one routing
 * context for each temperature device of the resulting house and hands them to the dispatcher,
 * which chooses between an HTTP call (onRemote) and a direct device call (onLocal). If that
 * dispatch reports failure, it writes the previous set temperature back. changeHeatingCoefficient
 * dispatches a single context for one device, and both methods share the fallback timeout and
 * retry count.
 */
package com.garranex.mobile.core.api.client.device.control.temperature

import android.content.Context

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.fuel.coroutines.awaitStringResponse
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.client.device.control.DeviceRequestDispatcher
import com.garranex.mobile.core.api.client.device.control.DispatchResult
import com.garranex.mobile.core.api.internal.requests.device.local.LocalResponse
import com.garranex.mobile.core.api.internal.requests.device.remote.control.ChangeModeResponse
import com.garranex.mobile.core.api.internal.requests.device.remote.control.temperature.ChangeHeatingCoefficientRequest
import com.garranex.mobile.core.api.internal.requests.device.remote.control.temperature.ChangeTemperatureRequest
import com.garranex.mobile.core.api.internal.requests.device.remote.control.temperature.ChangeTemperatureResponse
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.UpdateHouseZoneRequest
import com.garranex.mobile.core.api.models.device.ConfigurationDestination
import com.garranex.mobile.core.api.models.device.TemperatureConfiguration
import com.garranex.mobile.core.api.models.house.HouseDeviceModel
import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.api.models.house.extensions.findZone
import com.garranex.mobile.core.api.models.house.extensions.getDevicesWithTemperature
import com.garranex.mobile.core.network.interfaces.IRequestRouter
import com.garranex.mobile.core.network.models.HouseRequestRouterContext
import com.garranex.mobile.core.network.models.HouseRequestRouterContextDestination
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import com.garranex.mobile.core.providers.common.messagebus.messages.AsyncRequestFinishedMessage
import com.garranex.mobile.core.providers.common.messagebus.messages.AsyncRequestStartedMessage
import com.garranex.mobile.core.providers.connection.clients.IDeviceClient
import com.garranex.mobile.core.providers.extensions.JsonConvert
import com.garranex.mobile.core.providers.http.HttpClient
import com.garranex.mobile.core.validators.IValidator

import org.kodein.di.generic.instance

import com.garranex.mobile.core.api.internal.requests.device.local.control.temperature.ChangeHeatingCoefficientRequest as LocalChangeHeatingCoefficientRequest
import com.garranex.mobile.core.api.internal.requests.device.local.control.temperature.ChangeTemperatureRequest as LocalChangeTemperatureRequest

class GarraNexHouseDeviceTemperatureControlService : IGarraNexHouseDeviceTemperatureControlService {

    /**
     * Retry count handed to every routing context that this service creates.
     */
    private var defaultRetryCount: Int = 0
    /**
     * Used whenever the caller passes a null timeout; for example, secondsTimeout = null gives
     * each context 10 seconds.
     */
    private val defaultSecondsTimeout: Int = 10

    private val logger: ILogger = ServiceProvider.getLogger(GarraNexHouseDeviceTemperatureControlService::class)

    private val requestRouter: IRequestRouter by ServiceProvider.fetch.instance()
    /**
     * Passing requestRouter here reads the injected property while the service is being
     * constructed, so the router must already be resolvable at that point.
     */
    private val dispatcher: DeviceRequestDispatcher = DeviceRequestDispatcher(logger, requestRouter)
    private val validator: IValidator<UpdateHouseZoneRequest> by ServiceProvider.fetch.instance()

    /**
     * Reports success only when the dispatcher succeeds. On failure the zone's set temperature is
     * reverted, and the failed DispatchResult is still returned.
     */
    override suspend fun changeTemperature(context: Context, house: HouseModel, zone: String, configuration: TemperatureConfiguration, secondsTimeout: Int?): DispatchResult {
        val model = UpdateHouseZoneRequest.Init.fromZoneModel(house, zone)
        model.change.setTemperature = configuration.temperature
        logger.debug("Zone($zone) setting temperature to ${configuration.temperature} - setting zone information.")
        // The snapshot is taken before any update so that the old set temperature stays available
        // for the restore step. The !! throws if the house has no zone with this identifier.
        val oldZone = house.findZone(zone)!!.copy()
        // Falls back to the given house when validation rejects the change or the zone update fails
        val zoneChangeRequestResult = try {
            if (validator.validate(context, model)) {
                GarraNexClient.houseService.updateHouseZone(model, true)
            } else house
        } catch (e: Throwable) {
            logger.debug("Zone($zone) setting temperature to ${configuration.temperature} - setting zone information, failed, ${e.message}.")
            house
        } ?: return DispatchResult(true, HouseRequestRouterContextDestination.Remote)
        // Devices are read from the updated house, or from the original house when the fallback
        // above applied.
        val devices = zoneChangeRequestResult.getDevicesWithTemperature(zone)
        logger.debug("Zone($zone) setting temperature to ${configuration.temperature} - setting zone information, inform [${devices.size}] devices.")

        // Each instance captures configuration, house and zone from the enclosing call, so the
        // dispatcher can create one context for each device.
        class Request(val device: HouseDeviceModel) : HouseRequestRouterContext<Boolean>(device.deviceIdentifier, secondsTimeout ?: defaultSecondsTimeout, defaultRetryCount) {
            override suspend fun onRemote(client: HttpClient): Boolean {
                // The remote body addresses the house and zone rather than the device, so every
                // device's remote call posts the same content.
                val content = JsonConvert.serializeAsync(ChangeTemperatureRequest.Init.create(configuration, ConfigurationDestination(house.identifier, zone)))
                val httpRequest = client.withDefaults(client.client.post("house-device-control/temperature")).jsonBody(content)
                val bus = client.bus
                // The started and finished bus messages always come in pairs because the finished
                // message is posted in finally. A FuelError is first passed to handleError and
                // then rethrown. Other errors, including the NullPointerException from a null
                // deserialization, propagate without handleError.
                val affectedDevices = try {
                    bus.post(AsyncRequestStartedMessage())
                    val body = httpRequest.awaitStringResponse().third
                    JsonConvert.deserializeAsync<ChangeTemperatureResponse>(body)!!.payload.affectedDevices
                } catch (e: FuelError) {
                    client.handleError(e)
                    throw e
                } finally {
                    bus.post(AsyncRequestFinishedMessage())
                }
                affectedDevices.forEach { id -> logger.debug("Zone($zone) setting temperature to ${configuration.temperature} applied to $id device.") }
                // Returns true whatever affectedDevices holds, even when the list is empty.
                return true
            }

            override suspend fun onLocal(client: IDeviceClient, reportCallback: suspend LocalResponse.() -> Unit): Boolean {
                val request = LocalChangeTemperatureRequest.Init.create(device, configuration)
                val result = client.send(request)
                // The caller's callback runs on the device's response before success is reported.
                result.reportCallback()
                return true
            }
        }

        // The label is used by the dispatcher, which receives the device list and a factory that
        // wraps each device in its own Request.
        val requestChangeTemperatureResult = dispatcher.call("setting temperature", devices) { Request(it) }
        if (!requestChangeTemperatureResult.success) {
            logger.debug("Zone($zone) setting temperature to ${configuration.temperature} - setting zone information, restore set-temperature [${model.change.setTemperature}] => [${oldZone.setTemperature}] devices.")
            // Reuses the same request model with only the set temperature reverted. The validator
            // is not run again, and this update sits outside any try, so an error here propagates
            // to the caller.
            model.change.setTemperature = oldZone.setTemperature
            GarraNexClient.houseService.updateHouseZone(model, true)
        }
        return requestChangeTemperatureResult
    }

    /**
     * Unlike changeTemperature, this method does not update zone data first and has no restore
     * step. The outcome depends only on the dispatch.
     */
    override suspend fun changeHeatingCoefficient(device: HouseDeviceModel, coefficient: Double, secondsTimeout: Int?): DispatchResult {
        class Request : HouseRequestRouterContext<Boolean>(device.deviceIdentifier, secondsTimeout ?: defaultSecondsTimeout, defaultRetryCount) {
            override suspend fun onRemote(client: HttpClient): Boolean {
                val content = JsonConvert.serializeAsync(ChangeHeatingCoefficientRequest.Init.create(device.deviceIdentifier, coefficient))
                val httpRequest = client.withDefaults(client.client.post("house-device-control/temperature/coefficient")).jsonBody(content)
                val bus = client.bus
                val accepted = try {
                    bus.post(AsyncRequestStartedMessage())
                    val body = httpRequest.awaitStringResponse().third
                    // Here the result comes from the server's accepted flag, so a remote call can
                    // return false without any exception being thrown.
                    JsonConvert.deserializeAsync<ChangeModeResponse>(body)!!.payload.accepted
                } catch (e: FuelError) {
                    client.handleError(e)
                    throw e
                } finally {
                    bus.post(AsyncRequestFinishedMessage())
                }
                return accepted
            }

            override suspend fun onLocal(client: IDeviceClient, reportCallback: suspend LocalResponse.() -> Unit): Boolean {
                val request = LocalChangeHeatingCoefficientRequest.Init.create(device, coefficient)
                val result = client.send(request)
                result.reportCallback()
                return true
            }
        }

        // The coefficient is included in the dispatcher label, for example "setting heating
        // coefficient to 1.5".
        return dispatcher.call("setting heating coefficient to $coefficient", device) { Request() }
    }
}
