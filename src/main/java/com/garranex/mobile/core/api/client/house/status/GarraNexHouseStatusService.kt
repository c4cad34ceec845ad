/*
 * Refreshes device telemetry for a house and hands the results to a telemetry store. A full
 * refresh is guarded by a flag shared across instances, refreshes device endpoints in chunks, and
 * then refreshes every zone concurrently. Each zone, and each single-device refresh, drives a
 * TelemetryPullHandler. The handler pulls each device in type order through the request router. A
 * non-sensor device may also be asked for the stored telemetry of sensors that still lack data.
 * Devices that stay without fresh data are filled from the store's cached values. PullRequest and
 * FetchRequest are the router contexts that say how to reach a device locally or through the
 * remote batch endpoint.
 */
package com.garranex.mobile.core.api.client.house.status

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.fuel.coroutines.awaitStringResponse
import com.garranex.mobile.core.api.internal.requests.device.local.LocalResponse
import com.garranex.mobile.core.api.internal.requests.device.local.throwOnInvalidEndpointResponse
import com.garranex.mobile.core.api.internal.requests.device.local.measurments.DeviceTelemetryCommand
import com.garranex.mobile.core.api.internal.requests.device.local.measurments.DeviceTelemetryFetchCommand
import com.garranex.mobile.core.api.internal.requests.house.remote.HouseTelemetryRequest
import com.garranex.mobile.core.api.internal.requests.house.remote.HouseTelemetryResponse
import com.garranex.mobile.core.api.models.house.HouseDeviceModel
import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.api.models.house.HouseZoneModel
import com.garranex.mobile.core.api.models.house.extensions.isSensor
import com.garranex.mobile.core.api.models.telemetry.DeviceTelemetry
import com.garranex.mobile.core.network.HouseRequestRouterResponse
import com.garranex.mobile.core.network.interfaces.IHouseNetworkDeviceService
import com.garranex.mobile.core.network.interfaces.IRequestRouter
import com.garranex.mobile.core.network.models.HouseRequestRouterContext
import com.garranex.mobile.core.network.models.HouseRequestRouterContextDestination
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.messagebus.messages.AsyncRequestFinishedMessage
import com.garranex.mobile.core.providers.common.messagebus.messages.AsyncRequestStartedMessage
import com.garranex.mobile.core.providers.connection.clients.IDeviceClient
import com.garranex.mobile.core.providers.extensions.JsonConvert
import com.garranex.mobile.core.providers.extensions.TelemetryConverter
import com.garranex.mobile.core.providers.http.HttpClient
import com.garranex.mobile.core.services.house.ITelemetryStoreService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.kodein.di.generic.instance

class GarraNexHouseStatusService: IGarraNexHouseStatusService {

    private val logger = ServiceProvider.getLogger(GarraNexHouseStatusService::class)
    /**
     * Resolved from the service container through a delegate rather than passed in, so this class
     * can be built with no arguments.
     */
    private val telemetryStoreService: ITelemetryStoreService by ServiceProvider.fetch.instance()

    internal val deviceNetworkService: IHouseNetworkDeviceService by ServiceProvider.fetch.instance()

    /**
     * Members of this companion are shared by every instance, so one instance's running full
     * refresh also makes refreshes on other instances skip.
     */
    companion object State {

        var refreshingHouse = false

        // Defaults for PullRequest when a caller gives no timeout or retry count. The handler's
        // pull passes the same numbers as literals instead of reading these.
        const val defaultRetryCount = 1
        const val defaultSecondsTimeout = 3

        const val defaultRetryCountOnRetry = 2
        const val defaultSecondsTimeoutOnRetry = 5

    }

    /**
     * Pushes one known telemetry value to the store without any network request.
     */
    override suspend fun refreshHouseTelemetry(house: HouseModel, telemetry: DeviceTelemetry) {
        telemetryStoreService.updateAndNotify(house, listOf(telemetry))
    }

    override suspend fun refreshHouseTelemetry(house: HouseModel?) {
        logger.debug("Telemetry-Update, is house refreshing: $refreshingHouse")

        // The flag is checked and then set with no lock. A call arriving while a refresh runs
        // returns at once and does no work; the flag is also set and cleared for a null house.
        if (refreshingHouse) {
            logger.debug("Telemetry-Update, skipping already in progress")
            return
        }

        try {

            refreshingHouse = true

            if (house != null) {
                logger.debug("Telemetry-Update...")
                val startedAt = System.currentTimeMillis()

                logger.debug("Telemetry-Update, refreshing endpoints")
                val endpointsStartedAt = System.currentTimeMillis()
                // Endpoints get a fixed 10 second timeout, and this stage finishes before any zone
                // starts.
                refreshEndpoints(house, secondsTimeout = 10)
                logger.debug("Telemetry-Update, refreshing endpoints - done, completed in ${System.currentTimeMillis() - endpointsStartedAt} ms")

                logger.debug("Telemetry-Update, refreshing zones")
                val zonesStartedAt = System.currentTimeMillis()
                refreshZones(house)
                logger.debug("Telemetry-Update, refreshing zones - done, completed in ${System.currentTimeMillis() - zonesStartedAt} ms")

                logger.debug("Telemetry-Update, completed in ${System.currentTimeMillis() - startedAt} ms")
            }
        } catch (ex: Throwable) {
            logger.error("Trying to refresh house telemetry with server, failed", ex)
        } finally {
            refreshingHouse = false
            logger.debug("Trying to refresh house telemetry with server, completed")
        }
    }

    override suspend fun refreshHouseTelemetry(
        house: HouseModel,
        device: HouseDeviceModel,
        devices: List<HouseDeviceModel>,
        justCallOnce: Boolean
    ): HouseRequestRouterResponse<List<DeviceTelemetry>> {

        // The handler tracks only the requested device, so pull returns true as soon as that one
        // device has telemetry. Setting retryUpdate selects the longer 5 second timeout with 2
        // retries.
        val handler = TelemetryPullHandler(
            houseIdentifier = house.identifier,
            devices = listOf(device),
            justCallOnce = true,
            retryUpdate = true,
            skippUdp = false
        )

        // Every device in the list is tried as a route to the target, in order of the type's
        // string form. The order is the same for the same input.
        val sortedDevices = devices.sortedBy { it.type.toString() }
        logger.debug("[house:${house.identifier}] Selected device order for (device: ${device.deviceIdentifier}) telemetry lookup - ${sortedDevices.map { it.type.toString() }}")

        for (currentDevice in sortedDevices) {

            logger.debug("[house:${house.identifier}] Get telemetry - once, [(${currentDevice.type}) device:${currentDevice.deviceIdentifier} starting...")

            // A pull via another device can still complete the target: a remote batch answer with
            // no entry for the pulled device is saved whole, and it may contain the target's
            // serial number.
            if (handler.pull(house.identifier, currentDevice)) {
                break
            }

            // The candidates come from the handler's own list, so here this is only the target,
            // and only while it counts as a sensor without data. The current non-sensor device is
            // asked for its stored copy of that data.
            if (!currentDevice.isSensor()) {

                val candidates = handler.getFetchCandidates()

                if (candidates.any()) {

                    logger.debug("[house:${house.identifier}] Get telemetry - once, [(${currentDevice.type}) device:${currentDevice.deviceIdentifier} starting fetching stored telemetry...")

                    // a successful fetch moves on to the next device
                    for (slave in candidates) {
                        if (handler.fetch(house.identifier, currentDevice, slave)) {
                            break
                        }
                    }
                }
            } else {
                logger.debug("[house:${house.identifier}] Get telemetry - once, [(${currentDevice.type}) device:${currentDevice.deviceIdentifier} ignore fetching")
            }
        }

        // Returns the saved successful response that contains the target device. Otherwise it
        // returns a response with a null payload, which the caller has to check.
        val response = handler.getTelemetry(device)

        // The store is notified only when a payload exists, so a failed lookup leaves the cached
        // values untouched.
        response.response?.also {
            logger.debug("[house:${house.identifier}] Get telemetry - once, sending notifications.")
            telemetryStoreService.updateAndNotify(house, it)
        }

        logger.debug("[house:${house.identifier}] Get telemetry - once, done.")

        return response
    }

    /**
     * Asks the root device locally for the telemetry it stores for the slave, which is identified
     * by its mac. The result is converted under the slave's own identifier, so it counts toward
     * the slave's completion.
     */
    class FetchRequest(
        private val root: HouseDeviceModel,
        private val slave: HouseDeviceModel,
        val houseIdentifier: String,
        justCallOnce: Boolean
    ) : HouseRequestRouterContext<List<DeviceTelemetry>>(
        deviceIdentifier = root.deviceIdentifier,
        justCallOnce = justCallOnce
    ) {

        override suspend fun onLocal(client: IDeviceClient, reportCallback: suspend (response: LocalResponse) -> Unit): List<DeviceTelemetry> {
            // A reply with no telemetry field throws here, so the router call fails instead of
            // returning an empty list.
            val slaveTelemetry = client.send(DeviceTelemetryFetchCommand.create(root, slave.mac)).telemetry!!
            val telemetry = TelemetryConverter.fromJObject(slave.deviceIdentifier, slaveTelemetry)
            return listOf(telemetry)
        }
    }

    /**
     * Gets one device's telemetry, either by a direct local command or by a remote batch request
     * for the whole house.
     */
    class PullRequest(
        val device: HouseDeviceModel,
        val houseIdentifier: String,
        secondsTimeout: Int = defaultSecondsTimeout,
        retryCount: Int = defaultRetryCount,
        justCallOnce: Boolean = false,
        skippUdp: Boolean = false
    ) : HouseRequestRouterContext<List<DeviceTelemetry>>(
        deviceIdentifier = device.deviceIdentifier,
        secondsTimeout = secondsTimeout,
        retryCount = retryCount,
        skippUdp = skippUdp,
        justCallOnce = justCallOnce
    ) {

        override suspend fun onLocal(
            client: IDeviceClient,
            reportCallback: suspend (response: LocalResponse) -> Unit
        ): List<DeviceTelemetry> {
            val result = client.send(DeviceTelemetryCommand.create(device))
            val data = TelemetryConverter.fromJObject(device.deviceIdentifier, result.telemetry!!)
            // The check runs after conversion, so it receives the converted data along with the
            // raw result.
            result.throwOnInvalidEndpointResponse(logger, data)
            return listOf(data)
        }

        @Throws(FuelError::class)
        override suspend fun onRemote(client: HttpClient): List<DeviceTelemetry> {

            val body = JsonConvert.serializeAsync(HouseTelemetryRequest.create(houseIdentifier))

            // The house-wide batch endpoint answers for all devices of the house, not just this
            // one. Narrowing the list to one device is left to the handler's pull.
            val request = client.withDefaults(client.client.post("house-device/status/telemetry/batch"))
                .jsonBody(body)

            val bus = client.bus

            val telemetry = try {
                // Started and finished messages bracket the request. The finally block posts a
                // finished message on every exit path, including a failed request or a failed
                // parse.
                bus.post(AsyncRequestStartedMessage())

                val result = request.awaitStringResponse()
                // Parsing runs on the Default dispatcher, which keeps the JSON work off the
                // caller's dispatcher.
                val response = withContext(Dispatchers.Default) {
                    JsonConvert.deserializeAsync(
                        input = result.third,
                        clazz = HouseTelemetryResponse::class
                    )
                }

                response!!.payload.telemetry

            } catch (ex: FuelError) {
                client.handleError(ex)
                throw ex
            } finally {
                bus.post(AsyncRequestFinishedMessage())
            }

            // Each batch entry is converted under its own serial number, so the returned list can
            // hold every device of the house.
            return telemetry.mapNotNull {
                TelemetryConverter.fromJObject(it.serialNumber, it.telemetry)
            }
        }
    }

    private suspend fun refreshEndpoints(house: HouseModel, secondsTimeout: Int) {

        logger.debug("[house:${house.identifier}] Telemetry-Update, starting refresh endpoints jobs...")

        // When the network service cannot provide endpoints, the whole stage is skipped and zones
        // are still refreshed.
        if (!deviceNetworkService.canGetEndpoints()) {
            logger.debug("[house:${house.identifier}] Telemetry-Update, starting refresh endpoints jobs - skipped...")
            return
        }

        val discoveredEndpoints = deviceNetworkService.getDeviceEndpoints2Fetch(house)
        // Endpoints are grouped in tens; for example, 23 endpoints become chunks of 10, 10 and 3.
        val chunks = discoveredEndpoints.chunked(10)
        // The coroutineScope makes this call wait until any children launched inside it have
        // finished.
        val response = coroutineScope { fetchDeviceEndpoints(chunks, secondsTimeout, this@GarraNexHouseStatusService) }

        // Success means at least one result map has a key. With no endpoints at all, it is false.
        val succeed = response.flatMap { it.keys }.any()

        logger.debug("[house:${house.identifier}] Telemetry-Update, finished refresh endpoints jobs, success: $succeed")
    }

    private suspend fun refreshZones(house: HouseModel) {

        logger.debug("[house:${house.identifier}] Telemetry-Update, starting refresh zones jobs...")

        // One async job runs per zone. If one throws, the scope cancels the rest and the exception
        // reaches the outer catch in refreshHouseTelemetry.
        val response = coroutineScope {
            house.zones.map { zone ->
                async { refreshZone(house, zone) }
            }.awaitAll()
        }

        // refreshZone either returns true or throws, so this is true whenever it is reached,
        // including when the house has no zones.
        val succeed = response.all { it }

        logger.debug("[house:${house.identifier}] Telemetry-Update, finished refresh zones jobs, success: $succeed")
    }

    internal suspend fun refreshZone(house: HouseModel, zone: HouseZoneModel): Boolean = coroutineScope {

        logger.debug("[house:${house.identifier}][zone: ${zone.name}] Telemetry-Update, found ${zone.devices.count()} devices...")

        val zoneTelemetry = refreshZoneDevices(zone.name, zone.devices, house.identifier)

        logger.debug("[house:${house.identifier}][zone: ${zone.name}] Telemetry-Update, found ${zone.devices.count()} devices - pulled...")

        // Each zone notifies the store as soon as its own devices are done, without waiting for
        // the other zones.
        telemetryStoreService.updateAndNotify(house, zoneTelemetry)

        logger.debug("[house:${house.identifier}][zone: ${zone.name}] Telemetry-Update, found ${zone.devices.count()} devices - updated...")

        true
    }

    private suspend fun refreshZoneDevices(
        zoneName: String,
        devices: List<HouseDeviceModel>,
        houseIdentifier: String
    ): List<DeviceTelemetry> {

        // Zone refreshes skip UDP, use a 3 second timeout with 1 retry, and may call a device more
        // than once.
        val handler = TelemetryPullHandler(
            houseIdentifier = houseIdentifier,
            devices = devices,
            justCallOnce = false,
            retryUpdate = false,
            skippUdp = true
        )

        // The loop stops early once every device of the zone has telemetry, which a single remote
        // batch answer can achieve.
        for (device in handler.getDevices()) {

            logger.debug("[house:$houseIdentifier][zone: $zoneName] Get telemetry, [(${device.type}) device:${device.deviceIdentifier} starting...")

            if (handler.pull(houseIdentifier, device)) {
                break
            }

            if (!device.isSensor()) {

                val candidates = handler.getFetchCandidates()

                if (candidates.any()) {

                    logger.debug("[house:$houseIdentifier][zone: $zoneName] Get telemetry, [(${device.type}) device:${device.deviceIdentifier} starting fetching stored telemetry...")

                    // a successful fetch moves on to the next device
                    for (slave in candidates) {
                        if (handler.fetch(houseIdentifier, device, slave)) {
                            break
                        }
                    }
                }
            } else {
                logger.debug("[house:$houseIdentifier][zone: $zoneName] Get telemetry, [(${device.type}) device:${device.deviceIdentifier} ignore fetching")
            }
        }

        logger.debug("[house:$houseIdentifier][zone: $zoneName] Get telemetry, done.")

        // Devices still without fresh data are filled from the store's cache inside getTelemetry.
        return handler.getTelemetry()
    }

    /**
     * Collects telemetry across pull and fetch calls for a fixed device list. A device counts as
     * complete once state holds an entry with its serial number, so each save can complete other
     * devices too.
     */
    private class TelemetryPullHandler(
        private val houseIdentifier: String,
        private val devices: List<HouseDeviceModel>,
        private val justCallOnce: Boolean,
        private val retryUpdate: Boolean,
        private val skippUdp: Boolean
    ) {
        private val logger = ServiceProvider.getLogger(TelemetryPullHandler::class)

        private val requestRouter: IRequestRouter by ServiceProvider.fetch.instance()
        private val telemetryStoreService: ITelemetryStoreService by ServiceProvider.fetch.instance()

        /**
         * Holds copies of the saved telemetry; stateResponses keeps the whole successful responses
         * for the single-device result.
         */
        private val state = mutableListOf<DeviceTelemetry>()
        private val stateResponses = mutableListOf<HouseRequestRouterResponse<List<DeviceTelemetry>>>()

        fun getDevices(): List<HouseDeviceModel> {
            val sortedDevices = devices.sortedBy { it.type.toString() }
            logger.debug("[house:$houseIdentifier] Selected device order for telemetry lookup - ${sortedDevices.map { it.type.toString() }}")
            return sortedDevices
        }

        /**
         * Returns true when every device of the handler has telemetry, and callers stop their
         * device loop on true.
         */
        suspend fun pull(houseIdentifier: String, device: HouseDeviceModel): Boolean {

            // A device already covered by an earlier answer gets no new request. Its completed
            // state is reported as it stands.
            if (device.isCompleted) {
                logger.debug("[house:$houseIdentifier] Get telemetry, [device:${device.deviceIdentifier}] skipped already fetched...")
                return completed()
            }

            logger.debug("[house:$houseIdentifier] Get telemetry, [device:${device.deviceIdentifier}] starting...")

            // Retry mode gives 5 seconds and 2 retries; otherwise it is 3 seconds and 1 retry.
            val secondsTimeout = when(retryUpdate) { true -> 5; else -> 3 }
            val requestRetryCount = if (retryUpdate) { 2 } else { 1 }

            val response = requestRouter.call(
                context = PullRequest(
                    device = device,
                    houseIdentifier = houseIdentifier,
                    secondsTimeout = secondsTimeout,
                    retryCount = requestRetryCount,
                    justCallOnce = justCallOnce,
                    skippUdp = skippUdp
                )
            )

            logger.debug("[house:$houseIdentifier] Get telemetry, [device:${device.deviceIdentifier}] found ${response.destination} data, fetched ${response.response?.count() ?: 0} telemetries...")

            // The payload is narrowed to the device's own entry when one exists. For example, a
            // batch of 6 entries with a match becomes 1 entry; with no match, all 6 are kept and
            // saved.
            if (response.response != null) {
                val telemetry = response.response!!.firstOrNull { it.serialNumber == device.deviceIdentifier }
                if (telemetry != null) {
                    response.response = listOf(telemetry)
                    logger.debug("[house:$houseIdentifier] Get telemetry, [device:${device.deviceIdentifier}] found ${response.destination} data, selected: ${telemetry}...")
                }
            }

            return saveTelemetry(response)
        }

        suspend fun fetch(houseIdentifier: String, device: HouseDeviceModel, slave: HouseDeviceModel): Boolean {
            logger.debug("[house:$houseIdentifier] Fetch telemetry, [device:${device.deviceIdentifier} starting lookup for: ${slave.mac}...")

            val response = requestRouter.call(
                context = FetchRequest(
                    root = device,
                    slave = slave,
                    houseIdentifier = houseIdentifier,
                    justCallOnce = justCallOnce
                )
            )

            response.response?.apply {
                forEach {
                    // A zero timestamp marks stored telemetry that is not loaded yet. The method
                    // returns false without saving anything, so the caller tries the next
                    // candidate; a null timestamp throws.
                    if (it.timestamp!! == 0L) {
                        // wait for telemetry
                        logger.debug("[house:$houseIdentifier] Fetch telemetry, [device:${device.deviceIdentifier} starting lookup for: ${slave.mac}, failed telemetry is not loaded yet...")
                        return false
                    }
                }
            }

            return saveTelemetry(response)
        }

        fun getTelemetry(device: HouseDeviceModel): HouseRequestRouterResponse<List<DeviceTelemetry>> {

            if (completed()) {
                // Picks the first saved successful response containing the device, which may be a
                // full batch rather than a single entry.
                val data = stateResponses.firstOrNull {
                    it.isSuccessful() && it.response?.any { t -> t.serialNumber == device.deviceIdentifier } == true
                }

                if (data != null) {
                    logger.debug("[device:${device.deviceIdentifier}] Returning pulled telemetry...")
                    return data
                }
            }

            logger.debug("[device:${device.deviceIdentifier}] Returning fake telemetry response...")

            // The fallback has a null payload and reports the remote destination, even though no
            // remote call produced it.
            return HouseRequestRouterResponse<List<DeviceTelemetry>>(
                response = null,
                destination = HouseRequestRouterContextDestination.Remote
            )
        }

        suspend fun getTelemetry(): List<DeviceTelemetry> {

            // Only devices still incomplete get a cached value, copied so the store's own objects
            // are not shared. State may also hold entries for devices outside this handler's list,
            // taken from batch answers.
            if (!completed()) {
                logger.debug("[house:$houseIdentifier] Not all telemetry downloaded, pull cache...")
                val oldTelemetry = telemetryStoreService.get(houseIdentifier)
                devices.forEach {
                    if (!it.isCompleted) {
                        val old = oldTelemetry.firstOrNull { t -> t.serialNumber == it.deviceIdentifier }
                        if (old != null) {
                            logger.debug("[house:$houseIdentifier] Device(${it.deviceIdentifier}) adding old telemetry value from cache")
                            state.add(old.copy())
                        }
                    }
                }
            }

            logger.debug("[house:$houseIdentifier] Returning ${state.count()} telemetries")

            return state
        }

        /**
         * Sensors that already have telemetry are left out, so a successful fetch shrinks the list
         * for later devices.
         */
        fun getFetchCandidates(): List<HouseDeviceModel> = devices.filter { it.isSensor() && !it.isCompleted }

        private fun saveTelemetry(response: HouseRequestRouterResponse<List<DeviceTelemetry>>): Boolean {

            val data = response.response

            // Only successful, non-empty payloads are saved. Completion is recomputed either way,
            // so a failed call still reports true if earlier saves already covered every device.
            if (response.isSuccessful() && data.isNullOrEmpty().not()) {

                logger.debug("[house:$houseIdentifier] Saving response state [$response]")

                stateResponses.add(response)

                for (item in data!!) {
                    state.add(item.copy())
                }
            }

            val completed = completed()

            logger.debug("[house:$houseIdentifier] All telemetry downloaded - $completed")

            return completed
        }

        private fun completed(): Boolean {
            return devices.all { it.isCompleted }
        }

        private val HouseDeviceModel.isCompleted: Boolean
            /**
             * This is recomputed from state on every read, so it changes as saveTelemetry adds
             * items. The same serial number may appear in state more than once.
             */
            get () =state.any { it.serialNumber == deviceIdentifier }
    }
}
