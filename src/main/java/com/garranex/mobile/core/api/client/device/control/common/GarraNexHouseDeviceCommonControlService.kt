package com.garranex.mobile.core.api.client.device.control.common

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.fuel.coroutines.awaitStringResponse
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.client.device.control.DeviceRequestDispatcher
import com.garranex.mobile.core.api.client.device.control.DispatchResult
import com.garranex.mobile.core.api.internal.requests.device.remote.control.ChangeModeResponse
import com.garranex.mobile.core.api.internal.requests.device.remote.control.modes.AwaitingCommandsRequest
import com.garranex.mobile.core.api.internal.requests.device.remote.control.modes.AwaitingCommandsRequestPayload
import com.garranex.mobile.core.api.internal.requests.device.remote.control.modes.AwaitingCommandsResponse
import com.garranex.mobile.core.api.internal.requests.device.remote.control.modes.UpdateRequest
import com.garranex.mobile.core.api.internal.requests.device.remote.control.modes.UpdateRequestPayload
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.UpdateHouseZoneDeviceRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.UpdateHouseZoneDeviceRequestChange
import com.garranex.mobile.core.api.models.house.HouseDeviceModel
import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.network.interfaces.IRequestRouter
import com.garranex.mobile.core.network.models.HouseRequestRouterContextDestination
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import com.garranex.mobile.core.providers.common.messagebus.IMessageBus
import com.garranex.mobile.core.providers.common.messagebus.messages.AsyncRequestFinishedMessage
import com.garranex.mobile.core.providers.common.messagebus.messages.AsyncRequestStartedMessage
import com.garranex.mobile.core.providers.extensions.JsonConvert
import com.garranex.mobile.core.providers.http.HttpClientFactory

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.kodein.di.generic.instance

/**
 * Mode changes are sent through DeviceRequestDispatcher, which receives a description for logging,
 * the device and the action to run. The update and pending-command checks post directly through
 * httpClient instead.
 */
class GarraNexHouseDeviceCommonControlService : IGarraNexHouseDeviceCommonControlService {

    /**
     * Initializers run in declaration order. The logger and requestRouter must be declared above
     * dispatcher and httpClient, which use them during construction. Reading requestRouter here
     * resolves the injected instance when this service is built.
     */
    private val logger: ILogger = ServiceProvider.getLogger(GarraNexHouseDeviceCommonControlService::class)
    private val requestRouter: IRequestRouter by ServiceProvider.fetch.instance()

    private val dispatcher = DeviceRequestDispatcher(logger, requestRouter)
    /**
     * Default amount of retries (failures)
     */
    var defaultRetryCount = 0

    /**
     * The lambda is called when a request made through this client fails, and it only logs the
     * failure.
     */
    private val httpClient = HttpClientFactory.create {
        logger.debug("[User settings] Request fail intercepted, $it")
    }
    internal val defaultSecondsTimeout: Int = 10

    /**
     * Change standby mode for device
     * 
     * @param device [HouseDeviceModel]
     * @param set enable or disable standby mode
     * @param secondsTimeout response timeout
     * @return [DispatchResult] object
     */
    override suspend fun standby(device: HouseDeviceModel,
                                 set: Boolean,
                                 secondsTimeout: Int?): DispatchResult =
        dispatcher.call("setting standby enabled $set", device,
            GarraNexHouseDeviceCommonControlServiceStandbyRequestFactory(device, secondsTimeout, this, set))

    /**
     * Exiting manual mode for device
     * 
     * @param device [HouseDeviceModel]
     * @param secondsTimeout response timeout
     * @return [DispatchResult] object
     */
    override suspend fun exitManualMode(device: HouseDeviceModel,
                                        secondsTimeout: Int?): DispatchResult =
        dispatcher.call("exiting manual mode", device,
            ExitManualModeRequestFactory(device, secondsTimeout, this))
    /**
     * Change calibrate mode for device
     *
     * @param device [HouseDeviceModel]
     * @param set enable or disable calibrate mode
     * @param secondsTimeout response timeout
     * @return [DispatchResult] object
     */
    override suspend fun calibrate(device: HouseDeviceModel,
                                   set: Boolean,
                                   secondsTimeout: Int?): DispatchResult =
        dispatcher.call("setting calibrate enabled $set", device,
            CalibrateRequestProvider(device, secondsTimeout, this, set))

    /**
     * Set parental control mode enabled or disabled
     *
     * @param device [HouseDeviceModel]
     * @param set enable or disable parental control mode
     * @param secondsTimeout response timeout
     * @return [DispatchResult] object
     */
    override suspend fun parentalControl(device: HouseDeviceModel,
                                         set: Boolean,
                                         secondsTimeout: Int?): DispatchResult =
        dispatcher.call("setting parental control enabled $set", device,
            GarraNexHouseDeviceCommonControlServiceParentalControlRequestFactory(device, secondsTimeout, this, set))

    /**
     * Enable or disable drying mode
     *
     * @param device [HouseDeviceModel]
     * @param set enable or disable drying mode
     * @param durationSeconds number of seconds for drying
     * @param secondsTimeout response timeout
     * @return [DispatchResult] object
     */
    override suspend fun dryer(device: HouseDeviceModel,
                                         set: Boolean,
                                         durationSeconds: Int?,
                                         secondsTimeout: Int?): DispatchResult =
        dispatcher.call("setting dryer enabled $set", device,
            DryerRequestProvider(device, secondsTimeout, this, set, durationSeconds))

    /**
     * Set power capabilities on the server and then locally on the device
     *
     * @param house [HouseModel] owner of device
     * @param device [HouseDeviceModel] device updated
     * @param zoneName [HouseDeviceModel] zone name
     * @param value - required value to update power capabilities in this particular case
     * @param durationSeconds power on duration in seconds
     * @param secondsTimeout response timeout
     * @return [DispatchResult] object
     */
    override suspend fun powerCapabilities(house: HouseModel,
                                           device: HouseDeviceModel,
                                           zoneName: String,
                                           value: Int,
                                           durationSeconds: Int?,
                                           secondsTimeout: Int?) : DispatchResult {
        // update server database
        GarraNexClient.houseService.updateHouseDevice(UpdateHouseZoneDeviceRequest(
            house.identifier,
            zoneName,
            device.deviceIdentifier,
            UpdateHouseZoneDeviceRequestChange(
                deviceName = device.name,
                heatingPowerCapabilities = value
            )))

        // issue local command on gateway
        val fastCommandResponse = powerCapabilitiesLocally(house, device, zoneName,
            value, durationSeconds, secondsTimeout)

        // mark as success
        if (!fastCommandResponse.success) {
            // A failed local command is still reported as success with destination Remote, because
            // the server update above has already been applied. If updateHouseDevice throws, that
            // exception propagates and the local command is never issued.
            fastCommandResponse.success = true
            fastCommandResponse.destination = HouseRequestRouterContextDestination.Remote
        }

        return fastCommandResponse
    }

    /**
     * Set local power capabilities
     *
     * @param house [HouseModel] owner of device
     * @param device [HouseDeviceModel] device updated
     * @param zoneName [HouseDeviceModel] zone name
     * @param value - required value to update power capabilities in this particular case
     * @param durationSeconds power on duration in seconds
     * @param secondsTimeout response timeout
     * @return [DispatchResult] object
     */
    override suspend fun powerCapabilitiesLocally(house: HouseModel,
                                                  device: HouseDeviceModel,
                                                  zoneName: String,
                                                  value: Int,
                                                  durationSeconds: Int?,
                                                  secondsTimeout: Int?): DispatchResult =
        dispatcher.call(
            "setting power capabilities value: $value", device,
            GarraNexHouseDeviceCommonControlServicePowerCapabilitiesLocallyRequestFactory(device, secondsTimeout, this, value)
        )

    /**
     * Used to "try" remote update of the device.
     *
     * If true is returned, the thermostat is ready to perform an update
     * If false is returned, the update proposition has been declined
     * Assume disconnected state if exception is thrown
     *
     * @return  true proceed with update, false if cannot perform update
     */
    @Throws(FuelError::class)
    override suspend fun tryUpdate(device: HouseDeviceModel): Boolean {
        // Returns the gateway's accepted flag. A transport failure is rethrown as FuelError after
        // handleError, and the caller is expected to treat that as a disconnected device.
        logger.debug("Trying to update device...")
        val gatewayToThermostatRequest = UpdateRequest()
        gatewayToThermostatRequest.payload =
            UpdateRequestPayload(device.deviceIdentifier)
        val gatewayToThermostatRequestString =
            JsonConvert.serializeAsync(gatewayToThermostatRequest)
        val request: Request = httpClient.withDefaults(httpClient.client.post("house-device-control/common/check-4-updates"))
            .jsonBody(gatewayToThermostatRequestString)
        // request start and finish are announced on the message bus
        val bus: IMessageBus = httpClient.bus
        try {
            // Started is posted inside the try, so every started message is matched by exactly one
            // finished message from the finally block, on success and failure alike.
            bus.post(AsyncRequestStartedMessage())
            val (_, _, data) = request.awaitStringResponse()
            // Parsing runs on Dispatchers.Default to keep JSON work off the caller's dispatcher.
            val response = withContext(Dispatchers.Default) {
                JsonConvert.deserialize<ChangeModeResponse>(data)
            }

            // A null deserialization result throws NullPointerException, not FuelError. It skips
            // handleError and reaches the caller despite the @Throws declaration. The finally
            // block still posts the finished message.
            return response!!.payload.accepted
        } catch (e: FuelError) {
            // The error goes to the client's handler before being rethrown, so callers that treat
            // the exception as a disconnected state see it only after that handling.
            httpClient.handleError(e)
            throw e
        } finally {
            bus.post(AsyncRequestFinishedMessage())
        }
    }


    /**
     * Prepare generic command for notifying gateway to start check for pending device awaiting commands
     *
     * @return true if commands are pending, false otherwise or if the check fails
     */
    override suspend fun hasPendingCommands(device: HouseDeviceModel): Boolean {
        logger.debug("Checking pending commands...")
        // The outer try turns any failure of the check into false, so this method never throws.
        return try {
            val checkCommandRequest = AwaitingCommandsRequest()
            checkCommandRequest.payload =
                AwaitingCommandsRequestPayload(device.deviceIdentifier)
            val checkCommandRequestString =
                JsonConvert.serializeAsync(checkCommandRequest)
            val request: Request = httpClient.withDefaults(httpClient.client.post("house-device-control/common/check-awaiting-commands"))
                .jsonBody(checkCommandRequestString)
            // request start and finish are announced on the message bus
            val bus: IMessageBus = httpClient.bus
            try {
                // Started is posted inside the try so the finally block always pairs it with one
                // finished message.
                bus.post(AsyncRequestStartedMessage())
                val (_, _, data) = request.awaitStringResponse()
                val response = withContext(Dispatchers.Default) {
                    JsonConvert.deserialize<AwaitingCommandsResponse>(data)
                }

                // A count of zero or below means nothing is pending.
                response!!.payload.awaitingCommandsCount > 0
            } catch (e: FuelError) {
                httpClient.handleError(e)
                // The rethrow is caught by the outer catch, so a FuelError yields false only after
                // handleError has run.
                throw e
            } finally {
                bus.post(AsyncRequestFinishedMessage())
            }
        } catch (e: Throwable) {
            // Everything thrown inside ends here as false: a rethrown FuelError, a
            // NullPointerException from a null response, a deserialization error, and also the
            // coroutine's CancellationException.
            false
        }
    }
}
