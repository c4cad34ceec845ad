/*
 * Pushes a changed house's settings out to its devices. refreshDependencies loads the house from
 * the topology store and pairs each zone from zonesWithSchedule with its devices through
 * HouseZoneMapping. getUpdateTasks then starts one async request per device for each concern the
 * modification type allows: schedule, zone sensor and zone membership, or device groups. Each
 * request goes through call, which wraps it in a router context for DeviceRequestDispatcher and
 * returns the dispatcher's success flag. Failures are logged and never rethrown to the caller.
 */
package com.garranex.mobile.core.api.client.device.control

import com.garranex.mobile.core.api.internal.requests.device.local.ILocalRequest
import com.garranex.mobile.core.api.internal.requests.device.local.LocalResponse
import com.garranex.mobile.core.api.internal.requests.device.local.control.DeviceGroupCommand
import com.garranex.mobile.core.api.internal.requests.device.local.control.DeviceInZoneCommand
import com.garranex.mobile.core.api.internal.requests.device.local.control.temperature.ChangeZoneTemperatureSensor
import com.garranex.mobile.core.api.internal.requests.device.local.schedule.ScheduleConverter
import com.garranex.mobile.core.api.internal.requests.device.local.schedule.ScheduleUpdateRequest
import com.garranex.mobile.core.api.models.house.HouseDeviceModel
import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.api.models.house.HouseModificationRequestType
import com.garranex.mobile.core.api.models.house.HouseZoneModel
import com.garranex.mobile.core.api.models.house.canAffectConnectedDevices
import com.garranex.mobile.core.api.models.house.canAffectDeviceGroups
import com.garranex.mobile.core.api.models.house.canAffectDeviceSchedule
import com.garranex.mobile.core.api.models.house.extensions.isSensor
import com.garranex.mobile.core.api.models.house.extensions.toDeviceType
import com.garranex.mobile.core.api.models.house.extensions.zonesWithSchedule
import com.garranex.mobile.core.api.models.schedule.ScheduleDay
import com.garranex.mobile.core.api.models.schedule.createDefaultSchedule
import com.garranex.mobile.core.network.interfaces.IRequestRouter
import com.garranex.mobile.core.network.models.HouseRequestRouterContext
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.connection.clients.IDeviceClient
import com.garranex.mobile.core.providers.extensions.DateTime
import com.garranex.mobile.core.services.house.ITopologyStoreService
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.kodein.di.generic.instance

internal class HouseStructureService : IHouseStructureService {

    internal val logger = ServiceProvider.getLogger(HouseStructureService::class)
    private val topologyStore by ServiceProvider.fetch.instance<ITopologyStoreService>()
    private val requestRouter by ServiceProvider.fetch.instance<IRequestRouter>()
    /**
     * Reading requestRouter here goes through its delegate, so the router instance is resolved
     * when this service is constructed rather than on first use.
     */
    private val dispatcher = DeviceRequestDispatcher(logger, requestRouter)

    /**
     * Timeout in seconds handed to every HouseRequestRouterContext built in call.
     */
    internal val defaultSecondsTimeout = 5

    /**
     * A null identifier is treated as a deleted house, and a house missing from the store returns
     * silently, so in both cases no device request is sent.
     */
    override suspend fun refreshDependencies(houseIdentifier: String?, type: HouseModificationRequestType) {
        logger.debug("House($houseIdentifier) [$type] changed event processing...")
        try {
            if (houseIdentifier == null) {
                logger.debug("House($houseIdentifier) [$type] skipping house is deleted...")
                return
            }

            val house = topologyStore.get(houseIdentifier) ?: return
            try {
                val houseZoneMapping = HouseZoneMapping.fromHouse(house)
                logger.debug("House(${house.identifier}) [$type] updating [${houseZoneMapping.size}] zones...")

                // coroutineScope does not return until every child finishes, and a child failure
                // surfaces here to be caught and logged by the inner catch.
                coroutineScope {
                    logger.debug("House(${house.identifier}) [$type] updating [${houseZoneMapping.size}] zones, processing...")

                    // all { it } is true only when every task reported success. With no tasks, for
                    // example when no zone has devices, it is true.
                    val result = getUpdateTasks(house, houseZoneMapping, type).awaitAll().all { it }
                    logger.debug("House(${house.identifier}) [$type] updating [${houseZoneMapping.size}] zones, processing done success: $result ...")
                }
            } catch (ex: Throwable) {
                logger.error("House(${house.identifier}) updating device schedule, failed", ex)
            }
        } catch (ex: Throwable) {
            logger.debug("House($houseIdentifier) [$type] updating device schedule failed: ${ex.message}...")
        }
    }

    /**
     * Processes schedule for list of zones
     */
    internal suspend fun getUpdateTasks(
        house: HouseModel,
        houseZoneMappings: List<HouseZoneMapping>,
        type: HouseModificationRequestType
    ): List<Deferred<Boolean>> {
        // withContext does not return until every async child started inside it has completed. The
        // returned Deferreds are therefore already finished, and all requests run on the IO
        // dispatcher.
        return withContext(Dispatchers.IO) {
            // Collects devices from every zone of the house, not just mapped zones, so group
            // membership can span zones.
            val houseDevices = house.zones.flatMap { it.devices }
            val tasks = mutableListOf<Deferred<Boolean>>()
            // Zones without devices are skipped entirely, so they produce no tasks of any kind.
            houseZoneMappings
                .filter { it.devices.any() }
                .forEach { mapping ->

                    if (type.canAffectDeviceSchedule()) {
                        // flag becomes the exitManualMode value of the schedule request.
                        val (flag, selectedSchedule) = getSelectedScheduleDays(mapping.zone, house)

                        // Sensor devices never receive a schedule; only non-sensor devices in the
                        // zone get one task each.
                        val devices = mapping.devices.filterNot { it.deviceIdentifier.toDeviceType().isSensor() }
                        devices.forEach { device ->
                            tasks.add(async { updateSchedule(type,house, device, selectedSchedule, flag) })
                        }
                    }

                    if (type.canAffectConnectedDevices()) {
                        // Only the first device flagged as the zone temperature sensor is used.
                        // When none is flagged the mac is null and is still passed to every
                        // device's update, including the sensor's own.
                        val sensorDevice = mapping.devices.firstOrNull { it.isZoneTemperatureSensor == true }
                        for (device in mapping.devices) {
                            tasks.add(async {
                                updateConnectedDeviceInformation(type, device, mapping.devices, sensorDevice?.mac)
                            })
                        }
                    }

                    if (type.canAffectDeviceGroups()) {
                        for (device in mapping.devices) {
                            tasks.add(async { updateDeviceGroupsInformation(type, device, houseDevices) })
                        }
                    }
                }
            return@withContext tasks
        }
    }

    /**
     * Returns the exitManualMode flag with the days to send, and holiday mode is checked first.
     * With holidayMode and smartLocalization both on, the result is (1, default schedule at the
     * holiday temperature). With only smartLocalization on and isEmpty false or null, it is (0,
     * the zone's own days).
     */
    internal fun getSelectedScheduleDays(
        zone: HouseZoneModel,
        house: HouseModel,
    ): Pair<Int, List<ScheduleDay>> {
        val exit = 1

        return when {
            house.configuration.holidayMode -> {
                logger.debug("House(${house.identifier}) [zone:${zone.name}] returning holiday schedule")
                Pair(
                    exit,
                    createDefaultSchedule(zone.holidayModeTemperature)
                )
            }
            house.configuration.smartLocalization -> {
                // Only an explicit true counts as empty. A null isEmpty falls through to the
                // zone's normal schedule.
                if(house.isEmpty == true){
                    logger.debug("House(${house.identifier}) [zone:${zone.name}] returning smart localization schedule")
                    Pair(
                        exit,
                        createDefaultSchedule(zone.smartLocalizationTemperature)
                    )
                }
                else{
                    logger.debug("House(${house.identifier}) [zone:${zone.name}] ignoring smart localization schedule, house is not empty")
                    Pair(0, zone.schedule.days)
                }
            }
            else -> {
                logger.debug("House(${house.identifier}) [zone:${zone.name}] returning zone schedule")
                Pair(0, zone.schedule.days)
            }
        }
    }

    /**
     * The days are converted against the house time zone, and the request is stamped with the
     * current Unix epoch time.
     */
    internal suspend fun updateSchedule(
        type: HouseModificationRequestType,
        house: HouseModel,
        device: HouseDeviceModel,
        days: List<ScheduleDay>,
        exit: Int
    ): Boolean {
        logger.debug("Device(${device.deviceIdentifier}) Sending [ScheduleUpdate] command...")
        return call(
            type = type,
            device = device,
            request = ScheduleUpdateRequest(
                serial = device.deviceIdentifier,
                schedule = ScheduleConverter.convert(logger, days, house.timeZone),
                timestamp = DateTime.epochUnixNow(),
                exitManualMode = exit
            )
        )
    }

    /**
     * Sends two commands in sequence to the same device. The zone membership command is sent only
     * if the sensor change succeeded, and a failure of the first returns false without sending the
     * second.
     */
    internal suspend fun updateConnectedDeviceInformation(
        type: HouseModificationRequestType,
        device: HouseDeviceModel,
        devices: List<HouseDeviceModel>,
        zoneSensor: String?
    ): Boolean {
        logger.debug("Device(${device.deviceIdentifier}) Sending [ChangeZoneTemperatureSensor] command...")
        val result = call(type, device, ChangeZoneTemperatureSensor.create(device, zoneSensor))
        if (!result) {
            return false
        }

        logger.debug("Device(${device.deviceIdentifier}) Sending [DeviceInZoneCommand] command...")
        // Each device becomes a pair of its mac and the numeric value of its type as a string. The
        // target device appears in its own list.
        val models = devices.map { mutableListOf(it.mac, it.type.value.toString()) }
        logger.debug("Device(${device.deviceIdentifier}) Sending [DeviceInZoneCommand] command: $models...")
        val inSameZone = DeviceInZoneCommand.create(device, models)

        return call(type, device, inSameZone)
    }

    internal suspend fun updateDeviceGroupsInformation(
        type: HouseModificationRequestType,
        device: HouseDeviceModel,
        allDevices: List<HouseDeviceModel>
    ): Boolean {
        logger.debug("Device(${device.deviceIdentifier}) Sending [DeviceGroupCommand] command...")

        val inSameGroup = mutableListOf<String>()
        // A device without a group sends an empty list. Matching is case-sensitive and includes
        // the device itself.
        if (device.groupId != null) {
            // Example: a device in group "A" with peers in groups "A", "a" and none gets the macs
            // of itself and the "A" peer only.
            inSameGroup.addAll(allDevices.filter {
                it.groupId != null && it.groupId.equals(
                    device.groupId,
                    ignoreCase = false
                )
            }.map { it.mac })
        }

        logger.debug("Device(${device.deviceIdentifier}) Sending [DeviceGroupCommand] command, grouped devices: $inSameGroup...")
        return call(type, device, DeviceGroupCommand.create(device, inSameGroup))
    }

    private suspend fun call(
        type: HouseModificationRequestType,
        device: HouseDeviceModel,
        request: ILocalRequest
    ): Boolean {
        // call builds a fresh router context for each request. Its onLocal sends the request
        // through the device client and passes the LocalResponse to the report callback. The
        // Boolean returned here is the dispatcher result's success field, not onLocal's return
        // value.
        val result = dispatcher.call(
            type = type,
            job = "Executing local request [${request.actionId}]",
            device = device,
            request = {
                object : HouseRequestRouterContext<Boolean>(
                    device.deviceIdentifier,
                    defaultSecondsTimeout,
                    0,
                    true
                ) {
                    override suspend fun onLocal(
                        client: IDeviceClient,
                        reportCallback: suspend (response: LocalResponse) -> Unit
                    ): Boolean {
                        val result = client.send(request)
                        reportCallback(result)
                        // onLocal returns true for any response it receives. Whether the command
                        // worked is judged from the dispatcher result below.
                        return true
                    }
                }
            }
        )
        logger.debug("Device(${device.deviceIdentifier}) Command accepted: ${result}")
        return result.success
    }

    /**
     * Pairs one zone with the devices getUpdateTasks iterates for it.
     */
    data class HouseZoneMapping(
        val zone: HouseZoneModel,
        val devices: List<HouseDeviceModel>
    ) {
        companion object Init {

            /**
             * Gets zones for provided house.
             * House must be full house model that has zones flagged
             */
            fun fromHouse(house: HouseModel): List<HouseZoneMapping> {
                // Builds one mapping per pair yielded by zonesWithSchedule, with the zone first
                // and its devices second, so only zones that extension returns are updated.
                return house.zonesWithSchedule.map { HouseZoneMapping(it.first, it.second) }
            }
        }
    }
}
