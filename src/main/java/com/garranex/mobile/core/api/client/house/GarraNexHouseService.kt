package com.garranex.mobile.core.api.client.house

import com.github.kittinunf.fuel.core.FuelError
import com.garranex.mobile.core.api.client.device.control.IHouseStructureService
import com.garranex.mobile.core.api.internal.base.response.BaseResponseType
import com.garranex.mobile.core.api.internal.requests.house.HouseTopologyRequest
import com.garranex.mobile.core.api.internal.requests.house.HouseTopologyResponse
import com.garranex.mobile.core.api.internal.requests.house.base.HouseModificationInnerRequest
import com.garranex.mobile.core.api.internal.requests.house.base.HouseModificationRequest
import com.garranex.mobile.core.api.internal.requests.house.base.HouseModificationResponse
import com.garranex.mobile.core.api.internal.requests.house.info.UpdateHouseInfoRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.schedule.ScheduleCreateRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.schedule.ScheduleDeleteRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.schedule.ScheduleUpdateRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.schedule.ScheduleZoneAddRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.schedule.ScheduleZoneRemoveRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.*
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.AttachHouseUserRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.AttachHouseZoneDeviceRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.AttachHouseZoneRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.CreateHouseRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.DeleteHouseRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.DetachHouseUserRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.DetachHouseZoneDeviceRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.DetachHouseZoneRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.GroupingAction
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.UpdateHouseConfigurationRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.UpdateHouseZoneDeviceRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.UpdateHouseZoneRequest
import com.garranex.mobile.core.api.internal.requests.house.sync.HouseSyncRequest
import com.garranex.mobile.core.api.internal.requests.house.sync.HouseSyncRequestPayload
import com.garranex.mobile.core.api.internal.requests.house.sync.HouseSyncResponse
import com.garranex.mobile.core.api.internal.requests.house.sync.HouseSyncResponsePayload
import com.garranex.mobile.core.api.internal.requests.house.sync.SyncModificationState
import com.garranex.mobile.core.api.models.house.*
import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.api.models.house.HouseModificationRequestType
import com.garranex.mobile.core.api.models.house.canAffectConnectedDevices
import com.garranex.mobile.core.api.models.house.canAffectDeviceGroups
import com.garranex.mobile.core.api.models.house.canAffectDeviceSchedule
import com.garranex.mobile.core.network.interfaces.IHouseNetworkDeviceServiceStore
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.messagebus.IMessageBus
import com.garranex.mobile.core.providers.common.messagebus.messages.ToastMessage
import com.garranex.mobile.core.providers.common.storage.IStorageProvider
import com.garranex.mobile.core.providers.common.storage.models.HouseModelChange
import com.garranex.mobile.core.providers.http.HttpClient
import com.garranex.mobile.core.providers.http.HttpClientConnector
import com.garranex.mobile.core.providers.http.HttpClientFactory
import com.garranex.mobile.core.providers.http.interceptors.ResponseInterceptor
import com.garranex.mobile.core.services.house.IHouseNetworksService
import com.garranex.mobile.core.services.house.ITelemetryStoreService
import com.garranex.mobile.core.services.house.ITopologyStoreService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.kodein.di.generic.instance

internal class GarraNexHouseService : IGarraNexHouseService {
    private val logger = ServiceProvider.getLogger(GarraNexHouseService::class)

    private val bus: IMessageBus by ServiceProvider.fetch.instance()
    private val storageProvider: IStorageProvider by ServiceProvider.fetch.instance()

    internal val topologyStore: ITopologyStoreService by ServiceProvider.fetch.instance()
    private val telemetryStore: ITelemetryStoreService by ServiceProvider.fetch.instance()
    private val houseNetworksService: IHouseNetworksService by ServiceProvider.fetch.instance()
    private val houseStructureService: IHouseStructureService by ServiceProvider.fetch.instance()
    private val houseNetworkDeviceServiceStore: IHouseNetworkDeviceServiceStore by ServiceProvider.fetch.instance()

    private val httpClientWithInterceptor: HttpClient by ServiceProvider.fetch.instance()
    /**
     * Both clients report errors through onError, the same handler used for validation toasts.
     */
    private val httpClientWithoutInterceptor = HttpClientFactory.create({ onError(it) })
    private val httpClientForSync = HttpClientFactory.create({ onError(it) })

    private val endpoint = "house/topology"

    override suspend fun sync() {
        val pendingRequests = topologyStore.getPushRequests()
        // The grouping keys are the distinct house identifiers that have queued requests.
        val houseIdentifiers = pendingRequests.groupBy { r -> r.houseIdentifier }.keys.toList()
        // Without any queued request there is nothing to push, so the server is not contacted.
        if (!houseIdentifiers.any()) {
            logger.debug("Trying to sync with server, user has no house / requests to sync...")
            return
        }

        logger.debug("Trying to sync with server (houses = ${topologyStore.get().count()}, requests = ${pendingRequests.count()})...")
        houseIdentifiers.forEach {
            logger.debug("[house:$it] Trying to sync with server, pending...")
            // The result is only logged. Unsynced requests stay queued for the next call.
            if (syncInternal(it) == false) {
                logger.debug("[house:$it] Trying to sync with server, not all requests synced")
            } else {
                logger.debug("[house:$it] Trying to sync with server, all requests synced")
            }
        }
    }

    override suspend fun getHouse(identifier: String?): HouseModel? {
        return topologyStore.get(identifier)
    }

    override suspend fun getAllHouses(): List<HouseModel> {
        return topologyStore.get()
    }

    override suspend fun getCurrentHouse(): HouseModel? {
        return topologyStore.getCurrentHouse()
    }

    override suspend fun setCurrentHouse(house: HouseModel) {
        topologyStore.setCurrentHouse(house)
    }

    override suspend fun get(): List<HouseModel> {
        try {
            logger.debug("Get house topology request, checking network connections...")
            if (HttpClientConnector.hasInternetConnected()) {
                logger.debug("Get house topology request pulling remote data...")

                // Topology is fetched without the interceptor, so failures here do not produce
                // user toasts and are handled by the catch below.
                val response = httpClientWithoutInterceptor.post<HouseTopologyResponse>(
                    endpoint,
                    HouseTopologyRequest.Init.create()
                )

                logger.debug("Get house topology request done, updating local state...")
                val houses = ArrayList<HouseModel>()
                response.payload.houses.forEach {
                    // The result of pushing this house's pending requests decides which copy is
                    // kept. false means local requests are still unsent, so the server copy would
                    // overwrite them. true means the sync response already wrote the newer house
                    // into the store. Only null, meaning nothing was pending, lets the freshly
                    // pulled copy be used.
                    val syncResult = syncInternal(it.identifier)
                    if (syncResult == false) {
                        logger.debug("[house:${it.identifier}] skipping offline topology update, awaiting requests")
                    } else if (syncResult == true) {
                    } else {
                        // The server copy replaces the local one only for houses that had no
                        // pending requests.
                        houses.add(it)
                    }
                }

                // update is skipped when the list is empty, so houses with unsent or just-synced
                // changes are not overwritten.
                if (houses.any()) {
                    logger.debug("[houses:${houses.map { it.identifier }}] No pending requests - syncing offline store")
                    topologyStore.update(houses)
                }
                logger.debug("Get house topology request pulling remote data, done...")

                // Any local house whose identifier (compared case-insensitively) is missing from
                // the server list is removed. The loop runs over a copy because remove() changes
                // the store.
                topologyStore.get().toList().forEach {
                    val isExists = response.payload.houses.any { x ->
                        x.identifier.equals(it.identifier, ignoreCase = true)
                    }

                    if (!isExists) {
                        logger.debug("[house:${it.identifier}] no longer exists. Removing house from local store.")
                        topologyStore.remove(it.identifier)
                    }
                }

                val currentHouse = topologyStore.getCurrentHouse()

                logger.debug("Syncing all houses done, pulled current house...")

                // If the current house was removed above, or was never set, the first stored house
                // becomes current. With an empty store it stays unset.
                if (currentHouse == null) {
                    logger.debug("Current house is not set in topology store. Trying to set current house.")

                    val topology = topologyStore.get()
                    if (topology.isNotEmpty()) {
                        logger.debug("Setting current house to ${topology.first().name}.")
                        topologyStore.setCurrentHouse(topology.first())
                    } else {
                        logger.debug("Couldn't set current house - no houses available")
                    }
                }

                logger.debug("Get house topology request done, updating local state, done")
                return topologyStore.get()
            } else {
                val topology = topologyStore.get()
                logger.debug("Get house topology request, no network connection, returning the offline topology (houses = ${topology.count()})")
                return topology
            }
        } catch (ex: Throwable) {
            val topology = topologyStore.get()
            logger.debug("Get house topology request failed, returning the offline topology (houses = ${topology.count()})")
            logger.error("Get house topology request failed", ex)
            return topology
        }
    }

    /**
     * The name is passed as the identifier only for logging, because the house has no identifier
     * yet. The new house then becomes current.
     */
    override suspend fun createHouse(request: CreateHouseRequest): HouseModel {
        val result = updateOnlineOnly(request.name, request, HouseModificationRequestType.CreateHouse)
        topologyStore.setCurrentHouse(result)
        return result
    }

    override suspend fun updateHouseInfo(request: UpdateHouseInfoRequest): HouseModel {
        val callback: suspend () -> Unit = {
            topologyStore.update(request.houseIdentifier) { houseModel ->
                houseModel.apply {
                    // When info exists, each field is edited in place. When it is missing, a new
                    // info is created with every field taken from the request.
                    info = with(info) {
                        info?.let { info ->
                            info.apply {
                                alarmLimit = with(alarmLimit) {
                                    // An alarmHeart of 0 removes the alarm limit. Any other value
                                    // updates the existing limit or creates one.
                                    if (request.alarmHeart == 0)
                                        null
                                    else
                                        alarmLimit?.apply { heart = request.alarmHeart }
                                        ?: HouseAlarmLimit.Init.create()
                                            .apply { heart = request.alarmHeart }
                                }
                                summerDate = with(summerDate) {
                                    // A null summer or winter date clears the stored date instead
                                    // of keeping it.
                                    if (request.timeOfSummer == null)
                                        null
                                    else
                                        summerDate?.apply { date = request.timeOfSummer }
                                        ?: HouseSummerDate.Init.create()
                                            .apply { date = request.timeOfSummer }
                                }
                                winterDate = with(winterDate) {
                                    if (request.timeOfWinter == null)
                                        null
                                    else
                                        winterDate?.apply { date = request.timeOfWinter }
                                        ?: HouseWinterDate.Init.create()
                                            .apply { date = request.timeOfWinter }
                                }
                               // In this and the following blocks, a null in the request clears
                               // the stored value, and any other value is copied. The fallback
                               // after ?: is never reached, because the request value was just
                               // checked for null.
                               isSummer = with(isSummer) {
                                if (request.isSummer == null)
                                    null
                                else
                                    request.isSummer ?: false
                               }
                                isDhwHeatSource = with(isDhwHeatSource) {
                                    if (request.boilerHeatSource == null)
                                        null
                                    else
                                        request.boilerHeatSource ?: null
                                }
                                isDhwReReg = with(isDhwReReg) {
                                    if (request.isDhwReReg == null)
                                        null
                                    else
                                        request.isDhwReReg ?: null
                                }
                            }
                        } ?: HouseInfo.Init.create()
                            .apply {
                                // A newly created info always gets alarm limit and date objects,
                                // even when the request holds 0 or null.
                                alarmLimit = HouseAlarmLimit.Init.create()
                                    .apply { heart = request.alarmHeart }
                                summerDate = HouseSummerDate.Init.create()
                                    .apply { date = request.timeOfSummer }
                                winterDate = HouseWinterDate.Init.create()
                                    .apply { date = request.timeOfWinter }
                                isSummer = request.isSummer
                                isDhwHeatSource = request.boilerHeatSource
                                isDhwReReg = request.isDhwReReg
                            }
                    }
                }
            }
            Unit
        }

        return update(request.houseIdentifier, request, HouseModificationRequestType.UpdateHouseInfo, callback)
    }

    override suspend fun updateHouseConfiguration(request: UpdateHouseConfigurationRequest): HouseModel {
        val callback: suspend () -> Unit = {
            topologyStore.update(request.houseIdentifier) {
                it.apply {
                    configuration = configuration.apply {
                        // Every configuration field is overwritten. A null in the request clears
                        // the stored value rather than leaving it as it was.
                        isMaintenanceOn = with(isMaintenanceOn) {
                            if (request.isMaintenanceOn == null)
                                null
                            else
                                request.isMaintenanceOn ?: false
                        }

                        tempDiff = with(tempDiff) {
                            if (request.tempDiff == null)
                                null
                            else
                                request.tempDiff ?: 0.0f
                        }

                        isLatentHeat = with(isLatentHeat) {
                            if (request.isLatentHeat == null)
                                null
                            else
                                request.isLatentHeat
                        }

                        isAutoWp = with(isAutoWp) {
                            if (request.isAutoWp == null)
                                null
                            else
                                request.isAutoWp
                        }
                        freeCooling = with(freeCooling) {
                            if (request.freeCooling == null)
                                null
                            else
                                request.freeCooling ?: null
                        }

                        dtc1 = with(dtc1) {
                            if (request.dtc1 == null)
                                null
                            else
                                request.dtc1 ?: null
                        }

                        dtc2 = with(dtc2) {
                            if (request.dtc2 == null)
                                null
                            else
                                request.dtc2 ?: null
                        }

                        dtc3 = with(dtc1) {
                            if (request.dtc3 == null)
                                null
                            else
                                request.dtc3 ?: null
                        }

                        tc1 = with(tc1) {
                            if (request.tc1 == null)
                                null
                            else
                                request.tc1 ?: null
                        }

                        tc2 = with(tc2) {
                            if (request.tc2 == null)
                                null
                            else
                                request.tc2 ?: null
                        }

                        tc3 = with(tc3) {
                            if (request.tc3 == null)
                                null
                            else
                                request.tc3 ?: null
                        }

                        casCod = with(casCod) {
                            if (request.casCod == null)
                                null
                            else
                                request.casCod ?: null
                        }

                        tdhw1 = with(tdhw1) {
                            if (request.tdhw1 == null)
                                null
                            else
                                request.tdhw1 ?: null
                        }

                        tdhw2 = with(tdhw2) {
                            if (request.tdhw2 == null)
                                null
                            else
                                request.tdhw2 ?: null
                        }

                        tdhwPro = with(tdhwPro) {
                            if (request.dhwPro == null)
                                null
                            else
                                request.dhwPro ?: null
                        }

                        tpVen = with(tpVen) {
                            if (request.tpVen == null)
                                null
                            else
                                request.tpVen ?: null
                        }
                    }
                }
            }
            Unit
        }

        return update(request.houseIdentifier, request, HouseModificationRequestType.UpdateHouseConfiguration, callback)
    }

    override suspend fun updateHouseConfigurationOnlineOnly(request: UpdateHouseConfigurationRequest) {
        updateOnlineOnly(request.houseIdentifier, request, HouseModificationRequestType.UpdateHouseConfiguration)
    }

    override suspend fun deleteHouse(house: HouseModel): HouseModel {
        val request = DeleteHouseRequest(house.identifier)
        // The house is removed from topology, telemetry and network storage together.
        val callback: suspend () -> Unit = {
            topologyStore.remove(request.houseIdentifier)
            telemetryStore.deleteAndNotify(house, null, null)
            houseNetworksService.delete(request.houseIdentifier)
        }
        return update(request.houseIdentifier, request, HouseModificationRequestType.DeleteHouse, callback)
    }

    override suspend fun addHouseUser(request: AttachHouseUserRequest): HouseModel {
        return updateOnlineOnly(request.houseIdentifier, request, HouseModificationRequestType.AttachHouseUser)
    }

    override suspend fun deleteHouseUser(request: DetachHouseUserRequest): HouseModel {
        return updateOnlineOnly(request.houseIdentifier, request, HouseModificationRequestType.DetachHouseUser)
    }

    override suspend fun createHouseZone(request: AttachHouseZoneRequest): HouseModel {
        val callback: suspend () -> Unit = {
            topologyStore.update(request.houseIdentifier) {
                it.apply {
                    // The new zone is appended first, and sortZones then restores the expected
                    // order.
                    val zone = HouseZone.Init.create()
                    zone.roomName = request.zoneName
                    zones.add(zone)
                    sortZones()
                }
            }
            Unit
        }

        return update(request.houseIdentifier, request, HouseModificationRequestType.AttachHouseZone, callback)
    }

    override suspend fun updateHouseZone(request: UpdateHouseZoneRequest, ignoreScheduleUpdate: Boolean): HouseModel {
        val callback: suspend () -> Unit = {
            topologyStore.update(request.houseIdentifier) {
                it.apply {
                    // The zone is looked up by its old name, compared case-insensitively. If no
                    // zone matches, first throws, and the exception leaves the update call.
                    with(zones.first { x -> x.roomName.equals(request.oldZoneName, ignoreCase = true) }) {
                        roomName = request.zoneName
                        setTemp = with(setTemp) {
                            if (request.setTemp == null)
                                null
                            else
                                request.setTemp ?: 0.0f
                        }

                        setDhw = with(setDhw) {
                            if (request.setDhw == null)
                                null
                            else
                                request.setDhw ?: 0.0f
                        }

                        setDhwLimit = with(setDhwLimit) {
                            if (request.setDhwLimit == null)
                                null
                            else
                                request.setDhwLimit ?: 0.0f
                        }

                        isSchedule = with(isSchedule) {
                            if (request.isSchedule == null)
                                null
                            else
                                request.isSchedule ?: false
                        }

                        isOn = with(isOn) {
                            if (request.isOn == null)
                                null
                            else
                                request.isOn ?: false
                        }

                        timerLength = with(timerLength) {
                            if (request.timerLength == null)
                                null
                            else
                                request.timerLength ?: 0
                        }

                        timerBoostTemp = with(timerBoostTemp) {
                            if (request.timerBoostTemp == null)
                                null
                            else
                                request.timerBoostTemp ?: 0.0f
                        }

                        isDhwSchedule = with(isDhwSchedule) {
                            if (request.isDhwSchedule == null)
                                null
                            else
                                request.isDhwSchedule ?: false
                        }

                        isDhwLegionella = with(isDhwLegionella) {
                            if (request.isDhwLegionella == null)
                                null
                            else
                                request.isDhwLegionella ?: false
                        }

                        dhwLegionellaHour = with(dhwLegionellaHour) {
                            if (request.dhwLegionellaHour == null)
                                null
                            else
                                request.dhwLegionellaHour
                        }

                        isDhwLegionellaMon = with(isDhwLegionellaMon) {
                            if (request.isDhwLegionellaMon == null)
                                null
                            else
                                request.isDhwLegionellaMon ?: false
                        }

                        isDhwLegionellaTue = with(isDhwLegionellaTue) {
                            if (request.isDhwLegionellaTue == null)
                                null
                            else
                                request.isDhwLegionellaTue ?: false
                        }

                        isDhwLegionellaWed = with(isDhwLegionellaWed) {
                            if (request.isDhwLegionellaWed == null)
                                null
                            else
                                request.isDhwLegionellaWed ?: false
                        }

                        isDhwLegionellaThu = with(isDhwLegionellaThu) {
                            if (request.isDhwLegionellaThu == null)
                                null
                            else
                                request.isDhwLegionellaThu ?: false
                        }

                        isDhwLegionellaFri = with(isDhwLegionellaFri) {
                            if (request.isDhwLegionellaFri == null)
                                null
                            else
                                request.isDhwLegionellaFri ?: false
                        }

                        isDhwLegionellaSat = with(isDhwLegionellaSat) {
                            if (request.isDhwLegionellaSat == null)
                                null
                            else
                                request.isDhwLegionellaSat ?: false
                        }

                        isDhwLegionellaSun = with(isDhwLegionellaSun) {
                            if (request.isDhwLegionellaSun == null)
                                null
                            else
                                request.isDhwLegionellaSun ?: false
                        }

                        // The length is stored as a Float, so an integer request value such as 30
                        // becomes 30.0.
                        dhwLegionellaLength = with(dhwLegionellaLength) {
                            if (request.dhwLegionellaLength == null)
                                null
                            else
                                request.dhwLegionellaLength.toFloat()
                        }

                        // Devices are re-sorted after the zone values change.
                        sortDevices()
                    }
                }
            }
            Unit
        }

        return update(request.houseIdentifier, request, HouseModificationRequestType.UpdateHouseZone, callback, ignoreScheduleUpdate)
    }

    override suspend fun updateHouseZoneOnlineOnly(request: UpdateHouseZoneRequest): HouseModel {
        return updateOnlineOnly(request.houseIdentifier, request, HouseModificationRequestType.UpdateHouseZone)
    }

    override suspend fun deleteHouseZone(house: HouseModel, zoneName: String): HouseModel {
        val request = DetachHouseZoneRequest(house.identifier, zoneName)
        // Telemetry for the zone is deleted before the zone leaves the topology. A zone name that
        // is not found leaves the topology unchanged.
        val callback: suspend () -> Unit = {
            telemetryStore.deleteAndNotify(house, zoneName, null)
            topologyStore.update(request.houseIdentifier) {
                it.apply {
                    with(zones.firstOrNull { x -> x.roomName.equals(request.zoneName, ignoreCase = true) }) {
                        if (this != null) {
                            zones.remove(this)
                        }
                    }
                }
            }
            Unit
        }
        return update(request.houseIdentifier, request, HouseModificationRequestType.DetachHouseZone, callback)
    }

    override suspend fun addHouseDevice(request: AttachHouseZoneDeviceRequest, mac: String?): HouseModel {
        // Without a given MAC the one stored for the device with the request's serial number is used
        val deviceMac = mac ?: storageProvider.devices().deviceConfigurations
            .single { x -> x.identifier.equals(request.serialNumber, ignoreCase = true) }.mac
        // The MAC is resolved outside the callback, so it is fixed before any sync happens. The
        // single call throws when zero or several stored configurations share the serial number.
        val callback: suspend () -> Unit = {
            topologyStore.update(request.houseIdentifier) {
                it.apply {
                    // If no zone matches, the device is not added locally, but the request is
                    // still sent or queued.
                    with(zones.firstOrNull { x -> x.roomName.equals(request.zoneName, ignoreCase = true) }) {
                        if (this != null) {
                            devices.add(OutputDevice.Init.create(request, deviceMac))
                            sortDevices()
                        }
                    }
                }
            }
            Unit
        }
        return update(request.houseIdentifier, request, HouseModificationRequestType.AttachHouseZoneDevice, callback)
    }

    override suspend fun updateHouseDevice(request: UpdateHouseZoneDeviceRequest): HouseModel {
        val callback: suspend () -> Unit = {
            topologyStore.update(request.houseIdentifier) {
                it.apply {
                    // Temperature command fields are left alone when the request carries any
                    // non-None command type and one of the device's RelayTempCmd functions relays
                    // to a device other than the house's non-DHW, non-one-to-many device. The !!
                    // operators throw when functions, an activity or that device is missing, but
                    // they are only reached when a command is active.
                    fun canUpdateOutputDeviceForTemperatureCommands(outputDevice: Relay): Boolean {
                        val isTempCmdActive = request.tempCmdTypes.isNotEmpty() && request.tempCmdTypes.any { x -> x != HouseDeviceTempCmdType.None }
                        val isUpdatingTemperatureCommand = isTempCmdActive && outputDevice.functions!!.any {
                            it.activity!!.relayDevices != this.getDeviceByIdentifier(isDhw = false, isOneToMany = false)!!.identifier
                                    && it.activity.app == OutputDeviceFunctionActivityApp.RelayTempCmd
                        }

                        return !isUpdatingTemperatureCommand
                    }

                    // A device is treated as the DHW device when its identifier equals the
                    // request's tuv identifier, compared case-insensitively.
                    val isDhwDevice = request.deviceIdentifier.equals(request.tuvDeviceIdentifier, ignoreCase = true)
                    val outputDevice = deviceByIdentifier(request.deviceIdentifier)
                    if (outputDevice != null) {
                        devices.remove(outputDevice)
                        outputDevice.identifier = request.deviceIdentifier
                        outputDevice.deviceId = request.deviceId
                        outputDevice.roomName = request.roomName
                        // A missing version is stored as 0.
                        outputDevice.version = request.version ?: 0
                        outputDevice.snumber = request.serialNumber
                        outputDevice.utype = request.utype
                        outputDevice.order = request.devicePriority
                        outputDevice.functions = request.functions
                        outputDevice.rComp!!.dev1Time = request.dev1Time
                        outputDevice.rComp.dev1Installed = request.dev1Installed

                        outputDevice.rComp.dev2Time = request.dev2Time
                        outputDevice.rComp.dev2Installed = request.dev2Installed

                        outputDevice.rComp.dev3Time = request.dev3Time
                        outputDevice.rComp.dev3Installed = request.dev3Installed

                        outputDevice.rComp.deviceName = request.deviceName
                        outputDevice.rComp.deviceType = request.deviceType
                        outputDevice.rComp.drpId = request.drpId
                        outputDevice.rComp.prp = request.prp
                        outputDevice.rComp.spr = request.spr
                        outputDevice.rComp.spd = request.spd
                        outputDevice.rComp.pir = request.pir
                        outputDevice.rComp.pid = request.pid
                        outputDevice.rComp.pod = request.pod
                        outputDevice.rComp.pwr = request.pwr
                        outputDevice.rComp.devicePriority = request.devicePriority
                        outputDevice.rComp.pa1 = request.pa1
                        outputDevice.rComp.pa2 = request.pa2
                        outputDevice.rComp.pb1 = request.pb1
                        outputDevice.rComp.pb2 = request.pb2
                        outputDevice.rComp.px1 = request.px1
                        outputDevice.rComp.px2 = request.px2
                        outputDevice.rComp.boilerSpeed = request.boilerSpeed
                        outputDevice.rComp.df1 = request.df1
                        outputDevice.rComp.df2 = request.df2
                        outputDevice.rComp.flo = request.flo
                        outputDevice.rComp.phwp = request.phwp
                        outputDevice.rComp.pfbp = request.pfbp
                        outputDevice.rComp.pwrl = request.pwrl
                        outputDevice.rComp.op1 = request.op1
                        outputDevice.rComp.op2 = request.op2
                        outputDevice.rComp.op3 = request.op3
                        outputDevice.rComp.nopRt = request.nopRt
                        outputDevice.rComp.rio = request.rio
                        outputDevice.rComp.htpc = request.htpc
                        outputDevice.rComp.htypc = request.htypc
                        outputDevice.rComp.do1 = request.do1
                        outputDevice.rComp.do2 = request.do2
                        outputDevice.rComp.rbz = request.rbz

                        if (canUpdateOutputDeviceForTemperatureCommands(outputDevice)) {
                            outputDevice.rComp.tempCmdTypes = request.tempCmdTypes
                            outputDevice.rComp.txtTmp = request.txTmp
                            outputDevice.rComp.modemMax = request.modemMax
                            outputDevice.rComp.tdm = request.tdm
                        }

                        // The input device sharing the output's identifier takes offset, while the
                        // one matching tuvDeviceIdentifier takes offset2. Both are moved to the
                        // new room.
                        val inputDevice = deviceByInputIdentifier(request.deviceIdentifier)
                        if (inputDevice != null) {
                            inputDevice.data.offset = request.offset
                            inputDevice.roomName = request.roomName
                        }

                        val inputTuvDevice = deviceByInputIdentifier(request.tuvDeviceIdentifier)
                        if (inputTuvDevice != null) {
                            inputTuvDevice.data.offset = request.offset2
                            inputTuvDevice.roomName = request.roomName
                        }

                        // The device is re-added only to the zone whose name matches
                        // request.roomName, compared case-insensitively. If no zone matches, it is
                        // not re-added in this block.
                        with(zones.firstOrNull { x -> x.roomName.equals(request.roomName, ignoreCase = true) }) {
                            if (this != null) {
                                devices.remove(outputDevice)
                                if (isDhwDevice) {
                                    // The zone's current DHW output device, if there is one, is
                                    // replaced. The updated device goes to index 0 and undelivered
                                    // device requests are marked as DHW with order 1. The apply
                                    // block also runs when no DHW device exists.
                                    devices.asSequence().mapNotNull { x -> x as? OutputDevice }.firstOrNull { x -> x.isDhw }.apply {
                                        devices.remove(this)
                                        outputDevice.isDhw = true
                                        devices.add(0, outputDevice)
                                        undeliveredDeviceModificationRequests.forEach {
                                            it.isDhw = true
                                            it.order = 1
                                        }
                                    }
                                } else {
                                    devices.add(outputDevice)
                                }
                                sortDevices()
                            }
                        }
                    }

                    // Queued device requests that have not been delivered are rewritten with the
                    // new values, so a later replay does not restore the old settings.
                    undeliveredDeviceModificationRequests.forEach {
                        it.identifier = request.deviceIdentifier
                        it.rComp.dev1Time = request.dev1Time
                        it.rComp.dev1Installed = request.dev1Installed

                        it.rComp.dev2Time = request.dev2Time
                        it.rComp.dev2Installed = request.dev2Installed

                        it.rComp.dev3Time = request.dev3Time
                        it.rComp.dev3Installed = request.dev3Installed

                        it.roomName = request.roomName
                        it.version = request.version ?: 0
                        it.deviceId = request.deviceId
                        it.snumber = request.serialNumber
                        it.utype = request.utype
                        it.order = request.devicePriority
                        it.zoneName = request.roomName
                        it.deviceName = request.deviceName
                        it.rio = request.rio

                        // Only DTC and FSB devices carry the rComp parameter set in queued
                        // requests. Other types keep theirs unchanged.
                        if (it.utype == DeviceUType.DTC || it.utype == DeviceUType.FSB) {
                            it.rComp.deviceType = request.deviceType
                            it.rComp.drpId = request.drpId
                            it.rComp.prp = request.prp
                            it.rComp.spr = request.spr
                            it.rComp.spd = request.spd
                            it.rComp.pir = request.pir
                            it.rComp.pid = request.pid
                            it.rComp.pod = request.pod
                            it.rComp.pwr = request.pwr
                            it.rComp.devicePriority = request.devicePriority
                            it.rComp.pa1 = request.pa1
                            it.rComp.pa2 = request.pa2
                            it.rComp.pb1 = request.pb1
                            it.rComp.pb2 = request.pb2
                            it.rComp.px1 = request.px1
                            it.rComp.px2 = request.px2
                            it.rComp.boilerSpeed = request.boilerSpeed
                            it.rComp.df1 = request.df1
                            it.rComp.df2 = request.df2
                            it.rComp.flo = request.flo
                            it.rComp.phwp = request.phwp
                            it.rComp.pfbp = request.pfbp
                            it.rComp.pwrl = request.pwrl
                            it.rComp.op1 = request.op1
                            it.rComp.op2 = request.op2
                            it.rComp.op3 = request.op3
                            it.rComp.nopRt = request.nopRt
                            it.rComp.htpc = request.htpc
                            it.rComp.htypc = request.htypc
                            it.rComp.do1 = request.do1
                            it.rComp.do2 = request.do2
                        }
                    }

                    // Queued input-device requests get the new identifier, offset and room as
                    // well, so they stay consistent with the device.
                    undeliveredInputDeviceModificationRequests.forEach {
                        it.identifier = request.deviceIdentifier
                        it.data.offset = request.offset
                        it.roomName = request.roomName
                    }
                }
            }
            Unit
        }
        return update(request.houseIdentifier, request, HouseModificationRequestType.UpdateHouseZoneDevice, callback)
    }

    override suspend fun updateHouseDeviceOnlineOnly(request: UpdateHouseZoneDeviceRequest): HouseModel {
        return updateOnlineOnly(request.houseIdentifier, request, HouseModificationRequestType.UpdateHouseZoneDevice)
    }

    override suspend fun deleteHouseDevice(house: HouseModel, deviceIdentifier: String): HouseModel {
        val request = DetachHouseZoneDeviceRequest(house.identifier, deviceIdentifier)
        // Network service data and telemetry for the device are deleted before it is removed from
        // its zone.
        val callback: suspend () -> Unit = {
            houseNetworkDeviceServiceStore.delete(deviceIdentifier)
            telemetryStore.deleteAndNotify(house, null, deviceIdentifier)
            topologyStore.update(request.houseIdentifier) {
                it.apply {
                    with(zones.firstOrNull { x -> x.roomName.equals(request.zoneName, ignoreCase = true) }) {
                        if (this != null) {
                            with(devices.firstOrNull { x -> x.identifier.equals(request.deviceIdentifier, ignoreCase = true) }) {
                                if (this != null) {
                                    devices.remove(this)
                                }
                            }
                        }
                    }
                }
            }
            Unit
        }
        return update(request.houseIdentifier, request, HouseModificationRequestType.DetachHouseZoneDevice, callback)
    }

    override suspend fun createHouseSchedule(request: ScheduleCreateRequest): HouseModel {
        val callback: suspend () -> Unit = {
            topologyStore.update(request.houseIdentifier) {
                it.apply {
                    // Schedule changes apply only when the house has info. Without info the local
                    // model is unchanged, but the request is still sent or queued.
                    info?.apply {
                        schedules.add(
                            DaySchedule.Init.create()
                                .apply {
                                    day = request.dayIndex
                                    schedule = request.value
                                }
                        )
                    }
                }
            }
            Unit
        }

        return update(request.houseIdentifier, request, HouseModificationRequestType.ScheduleCreate, callback)
    }

    override suspend fun deleteHouseSchedule(request: ScheduleDeleteRequest): HouseModel {
        val callback: suspend () -> Unit = {
            topologyStore.update(request.houseIdentifier) {
                it.apply {
                    info?.apply {
                        // first throws when no schedule exists for the day index.
                        with(schedules.first { x -> x.day == request.dayIndex }) {
                            schedules.remove(this)
                        }
                    }
                }
            }
            Unit
        }

        return update(request.houseIdentifier, request, HouseModificationRequestType.ScheduleDelete, callback)
    }

    override suspend fun updateHouseSchedule(request: ScheduleUpdateRequest): HouseModel {
        val callback: suspend () -> Unit = {
            topologyStore.update(request.houseIdentifier) {
                it.apply {
                    info?.apply {
                        with(schedules.first { x -> x.day == request.dayIndex }) {
                            schedule = request.value
                        }
                    }
                }
            }
            Unit
        }

        return update(request.houseIdentifier, request, HouseModificationRequestType.ScheduleUpdate, callback)
    }

    override suspend fun addHouseZoneSchedule(request: ScheduleZoneAddRequest): HouseModel {
        val callback: suspend () -> Unit = {
            topologyStore.update(request.houseIdentifier) {
                it.apply {
                    with(zones.first { x -> x.roomName.equals(request.zoneName, ignoreCase = true) }) {
                        // Only the first device in the zone whose room name matches the zone name
                        // is changed, and only when it is an OutputDevice with a schedule.
                        with(devices.firstOrNull { x -> x.roomName.equals(request.zoneName, ignoreCase = true) }) {
                            (this as? OutputDevice)?.schedule?.day = request.dayIndex
                            (this as? OutputDevice)?.schedule?.schedule = request.value
                        }
                    }
                }
            }
            Unit
        }

        return update(request.houseIdentifier, request, HouseModificationRequestType.ScheduleZoneAdd, callback)
    }

    override suspend fun deleteHouseZoneSchedule(request: ScheduleZoneRemoveRequest): HouseModel {
        val callback: suspend () -> Unit = {
            topologyStore.update(request.houseIdentifier) {
                it.apply {
                    with(zones.first { x -> x.roomName.equals(request.zoneName, ignoreCase = true) }) {
                        // Removing a zone schedule resets the day to 0 and clears the schedule
                        // value.
                        with(devices.firstOrNull { x -> x.roomName.equals(request.zoneName, ignoreCase = true) }) {
                            (this as? OutputDevice)?.schedule?.day = 0
                            (this as? OutputDevice)?.schedule?.schedule = null
                        }
                    }
                }
            }
            Unit
        }
        return update(request.houseIdentifier, request, HouseModificationRequestType.ScheduleZoneRemove, callback)
    }

    override suspend fun groupHouseZoneDevices(houseIdentifier: String, devicesIds: List<String>, groupingAction: GroupingAction): HouseModel {
        var request: HouseModificationInnerRequest? = null

        // The local topology changes here, before the remote call, because the request is built
        // from the updated model.
        topologyStore.update(houseIdentifier) {
            it.apply {
                // The target zone is the first one in which any device matches any of the given
                // ids, either by a channel id or by the device identifier, compared
                // case-insensitively.
                with(zones.firstOrNull { x ->
                    x.devices.any { d ->
                        val devices = devicesIds.map { aa ->
                            if (d.channels.any { c -> c.id.equals(aa, ignoreCase = true) }) {
                                true
                            } else if (d.identifier.equals(aa, ignoreCase = true)) {
                                true
                            } else {
                                false
                            }
                        }

                        devices.any { a -> a == true }
                    }
                }) {
                    // Only the zone's first OutputDevice is used. Its utype decides the input
                    // type: DTC and FSB map to RcomDevice and Remote maps to Other. Any other
                    // utype throws NotImplementedError.
                    with(devices.firstOrNull { x -> x is OutputDevice } as? OutputDevice) {
                        if (this != null) {
                            val inputDeviceType: InputDeviceType
                            when (this.utype) {
                                DeviceUType.DTC, DeviceUType.FSB -> inputDeviceType = InputDeviceType.RcomDevice
                                DeviceUType.Remote -> inputDeviceType = InputDeviceType.Other
                                else -> throw NotImplementedError()
                            }

                            devicesIds.forEach {
                                // Each id must match a device in the zone by identifier or input
                                // data id. An unmatched id throws NoSuchElementException.
                                with(devices.first { x ->
                                    x.identifier.equals(it, ignoreCase = true) ||
                                            (x as? InputDevice)?.data?.id?.equals(it, ignoreCase = true) ?: false
                                }) {
                                    (this as? InputDevice)?.inputDeviceType = inputDeviceType
                                }
                            }

                            val stateDescriptor = when (groupingAction) {
                                GroupingAction.Attach -> HouseDeviceStateDescriptor.Assigned
                                GroupingAction.Detach -> HouseDeviceStateDescriptor.None
                            }

                            // Every grouped id shares the same assignment state. Ids without a
                            // matching state device are skipped.
                            this.state.state = stateDescriptor
                            devicesIds.forEach {
                                with(state.devices.firstOrNull { x -> x.identifier.equals(it, ignoreCase = true) }) {
                                    this?.apply {
                                        this.isAssigned = groupingAction == GroupingAction.Attach
                                    }
                                }
                            }

                            // When the output device itself is among the ids, an input request is
                            // built. Join maps to a Detach request and Disjoint to an Attach
                            // request. Otherwise the whole output device is sent as an update.
                            if (devicesIds.any { it.equals(identifier, ignoreCase = true) }) {
                                when (inputDeviceType) {
                                    InputDeviceType.RcomDevice -> {
                                        request = when (groupingAction) {
                                            GroupingAction.Attach -> {
                                                DetachHouseZoneDeviceInputRequestRcom.Init.create(houseIdentifier, devicesIds)
                                            }

                                            GroupingAction.Detach -> {
                                                AttachHouseZoneDeviceInputRequestRcom.Init.create(houseIdentifier, devicesIds)
                                            }
                                        }
                                    }

                                    InputDeviceType.Other -> {
                                        request = when (groupingAction) {
                                            GroupingAction.Attach -> {
                                                DetachHouseZoneDeviceInputRequestOther.Init.create(houseIdentifier, devicesIds)
                                            }

                                            GroupingAction.Detach -> {
                                                AttachHouseZoneDeviceInputRequestOther.Init.create(houseIdentifier, devicesIds)
                                            }
                                        }
                                    }
                                }
                            } else {
                                request = UpdateHouseZoneDeviceRequest.Init.create(houseIdentifier, this)
                            }
                        }
                    }
                }
            }
        }

        // The local topology has already been updated above
        val callback: suspend () -> Unit = {}

        // request is still null when no zone or output device matched, and the !! then throws
        // before anything is sent.
        return update(houseIdentifier, request!!, HouseModificationRequestType.GroupDevices, callback)
    }

    @Suppress("UnusedPrivateMember")
    private suspend fun update(
        id: String,
        request: HouseModificationInnerRequest,
        requestType: HouseModificationRequestType,
        function: suspend () -> Unit,
        ignoreScheduleUpdate: Boolean = false
    ): HouseModel {
        logger.debug("[house:$id] [${requestType.name}] update request starting...")
        // Pending requests for this house are pushed before the new one. While any of them is
        // still unsent (false), the new change goes to the back of the queue and is applied
        // locally, so the server receives changes in the order they were made. With nothing
        // pending (null) or everything synced (true), the change is sent directly.
        when (syncInternal(id)) {
            false -> {
                logger.debug("[house:$id] [${requestType.name}] update local storage")
                // The local model is changed only when the request is queued. A direct send takes
                // the server's topology instead.
                function()
                logger.debug("[house:$id] [${requestType.name}] enqueue update request, there are pending requests")
                topologyStore.requestEnqueue(id, requestType, request)
                refreshDependencies(id, requestType, ignoreScheduleUpdate)
            }
            else -> {
                try {
                    logger.debug("[house:$id] [${requestType.name}] sending remote request")
                    updateRemote(id, request, requestType)
                    logger.debug("[house:$id] [${requestType.name}] sending remote request, done ")

                    // After a direct send, dependent device state is refreshed only for request
                    // types that can affect schedules, connected devices or groups. The offline
                    // paths refresh for every type.
                    if (canAffectDeviceSchedule(requestType) || canAffectConnectedDevices(requestType) || canAffectDeviceGroups(requestType)) {
                        logger.debug("[house:$id] [${requestType.name}] refresh dependencies....")
                        refreshDependencies(id, requestType, ignoreScheduleUpdate)
                        logger.debug("[house:$id] [${requestType.name}] refresh dependencies, done")
                    }
                } catch (ex: Throwable) {
                    // A validation rejection (HTTP 400) is final. The local model is left
                    // untouched and nothing is queued, because replaying the request later would
                    // be rejected the same way.
                    if (ex.isBadRequest()) {
                        logger.debug("[house:$id] [${requestType.name}] enqueue update request, api request failed - enqueue, skipped")
                        // The stored house is returned unchanged, so callers see the server-side
                        // state from before the request.
                        return topologyStore.get(id)
                    }

                    // Any other failure, such as a timeout or no connection, is treated as
                    // temporary. The change is applied locally and queued for the next sync.
                    logger.debug("[house:$id] [${requestType.name}] update local storage")
                    function()
                    logger.debug("[house:$id] [${requestType.name}] enqueue update request, api request failed - enqueue")
                    topologyStore.requestEnqueue(id, requestType, request)
                    refreshDependencies(id, requestType, ignoreScheduleUpdate)
                }
            }
        }
        return topologyStore.get(id)
    }

    private suspend fun refreshDependencies(id: String, requestType: HouseModificationRequestType, ignoreScheduleUpdate: Boolean) {
        // Callers pass true when the temperature command was already sent, so the dependent device
        // schedule is not pushed a second time.
        if (!ignoreScheduleUpdate) {
            logger.debug("[house:$id] [${requestType.name}] updating device schedule...")
            houseStructureService.refreshDependencies(id, requestType)
        } else {
            logger.debug("[house:$id] [${requestType.name}] updating device schedule, skipped temperature command already send")
        }
    }

    private suspend fun updateRemote(id: String, request: HouseModificationInnerRequest, requestType: HouseModificationRequestType) {
        // This client does not add the offline queueing, so failures here reach update's catch
        // block, which decides between discarding and queueing.
        val response = httpClientWithoutInterceptor.put<HouseModificationResponse>(
            endpoint,
            HouseModificationRequest.Init.create(requestType, request)
        )

        logger.debug("[house:$id] [${requestType.name}] request done, syncing offline store")
        val houseTopology = response.payload.houseTopology
        // A response without a topology means the house no longer exists on the server, as after
        // DeleteHouse, so it is dropped locally.
        if (houseTopology != null) {
            topologyStore.update(houseTopology)
        } else {
            topologyStore.remove(id)
        }
        logger.debug("[house:$id] [${requestType.name}] request done, syncing offline store, done")
    }

    @Suppress("UnusedPrivateMember")
    private suspend fun <T : HouseModificationInnerRequest> updateOnlineOnly(id: String, request: T, requestType: HouseModificationRequestType): HouseModel {
        logger.debug("[house:$id] [${requestType.name}] update request starting...")
        try {
            // This client reports errors through onError, so validation failures on these
            // online-only calls reach the user as toast messages. Nothing is queued for offline
            // retry.
            val response = httpClientWithInterceptor.put<HouseModificationResponse>(
                endpoint,
                HouseModificationRequest.Init.create(requestType, request)
            )

            // A response without a topology throws here. The error is logged and rethrown, and the
            // local store is not changed.
            val data = response.payload.houseTopology!!
            logger.debug("[house:$id] [${requestType.name}] request done, syncing offline store")
            topologyStore.update(data)
            logger.debug("[house:$id] [${requestType.name}] request done, syncing offline store, done.")
            return data
        } catch (ex: Throwable) {
            logger.error("[house:$id] [${requestType.name}]] request fail.", ex)
            // The error is rethrown, so online-only operations fail visibly instead of being
            // queued.
            throw ex
        }
    }

    // Returns null when nothing is pending, true when the pending requests were synced, false otherwise
    private suspend fun syncInternal(houseIdentifier: String): Boolean? = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher because it reads the queue and calls the network.
        logger.debug("[house:$houseIdentifier] Try to push remaining update requests")

        val pendingRequests = topologyStore.getPushRequests(houseIdentifier)
        // With an empty queue this returns null without checking the network, so callers may send
        // directly and find out about connectivity from that request.
        if (!pendingRequests.any()) {
            logger.debug("[house:$houseIdentifier] Try to push remaining update requests, completed - no request to process")
            return@withContext null
        }

        logger.debug("[house:$houseIdentifier] Found ${pendingRequests.count()} update requests")
        return@withContext try {
            // Without a connection the queue is kept and false is returned, so callers apply their
            // change offline.
            if (HttpClientConnector.hasInternetConnected()) {
                val request = HouseSyncRequest.Init.create(houseIdentifier)
                    .apply {
                        pendingRequests.forEach {
                            payload.modifications.add(HouseModelChange.Init.fromModelChange(it))
                        }
                    }

                // The sync client is a separate instance, so the 30 second timeout set on it here
                // does not change the timeout of the other requests.
                httpClientForSync.withTimeout(30)
                logger.debug("[house:$houseIdentifier] Sending update requests with timeout - 30 [s]...")
                val model = httpClientForSync.post<HouseSyncResponse>(
                    "$endpoint/sync",
                    request
                ).payload

                logger.debug("[house:$houseIdentifier] Sending update requests, done")
                // The sent payload is passed along so each modification can be matched to its
                // result by ack.
                handleSyncResponse(houseIdentifier, pendingRequests, request.payload, model)
            } else {
                logger.debug("[house:$houseIdentifier] Sending update requests, skipped - no internet connection...")
                false
            }
        } catch (e: Throwable) {
            logger.debug("[house:$houseIdentifier] Failed to push remaining update requests - cannot access remote server")
            return@withContext false
        }
    }

    private suspend fun handleSyncResponse(
        houseIdentifier: String,
        modifications: List<HouseModelChange>,
        request: HouseSyncRequestPayload,
        response: HouseSyncResponsePayload
    ): Boolean {
        request.modifications.forEach { requestModification ->
            with(response.syncModifications.firstOrNull { responseModification -> responseModification.ack == requestModification.ack }) {
                if (this != null) {
                    if (this.issue == null) {
                        logger.debug("[house:$houseIdentifier] Sync result - [ack:${requestModification.ack}][synced]  update request(${requestModification.requestPayload})")
                    } else {
                        logger.debug("[house:$houseIdentifier] Sync result - [ack:${requestModification.ack}][ignored][${this.issue!!.type.name}] " +
                                "update request(${requestModification.requestPayload}) issues: ${this.issue!!.errors} ")
                    }
                } else {
                    logger.debug("[house:$houseIdentifier] Sync result - [ack:${requestModification.ack}][not processed] update request(${requestModification.requestPayload})")
                }
            }
        }

        return when (response.state) {
            SyncModificationState.Synced -> {
                logger.debug("[house:$houseIdentifier] Sync result - Synced completed")
                // On Synced every request that was sent is dequeued. This includes those the
                // server reported with an issue, so ignored requests are dropped rather than
                // retried.
                modifications.forEach {
                    topologyStore.requestDequeue(it)
                }

                // A synced response without a house means the server deleted it, so the local copy
                // is removed.
                if (response.house == null) {
                    logger.debug("[house:$houseIdentifier] Synced - removing house from local store")
                    topologyStore.remove(houseIdentifier)
                } else {
                    logger.debug("[house:$houseIdentifier] Synced - updating house in local store")
                    topologyStore.update(response.house!!)
                }
                true
            }

            // On Failed nothing is dequeued, and the whole batch is sent again on the next sync.
            SyncModificationState.Failed -> {
                logger.debug("[house:$houseIdentifier] Sync result - Sync failed")
                false
            }
        }
    }

    /**
     * For intercepted error models, only a ModelValidationError counts as a bad request.
     */
    private fun ResponseInterceptor.ResponseErrorModel.isBadRequest() = type == BaseResponseType.ModelValidationError
    /**
     * Only a FuelError whose cause carries exactly this message counts as a 400. Any other wording
     * or error type is treated as temporary and gets queued.
     */
    private fun Throwable.isBadRequest(): Boolean {
        val innerException = this.cause
        if (this is FuelError && innerException != null) {
            return innerException.message == "HTTP Exception 400 Bad Request"
        }

        return false
    }

    private fun onError(error: ResponseInterceptor.ResponseErrorModel) {
        // Only validation errors reach the UI. Each reported issue is posted as its own toast.
        if (error.isBadRequest()) {
            logger.debug("Request fail intercepted and pushed to ui, $error")
            error.issue.forEach {
                bus.post(ToastMessage(it, error.translate))
            }
        } else {
            logger.debug("Request fail intercepted, $error")
        }
    }
}
