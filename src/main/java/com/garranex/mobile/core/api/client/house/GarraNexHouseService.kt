/*
 * Keeps a local house topology store in step with the server, and routes every house change either
 * straight to the server or into a local queue of pending requests. Reads come from the store.
 * get() pulls the remote topology and reconciles it with the store, while sync() pushes queued
 * requests house by house. For each house, syncInternal sends all queued modifications in one
 * post, and its null/true/false result decides whether get() and update() may use the remote data
 * or must stay local. Queued changes are applied to the store through per-request callbacks and
 * then enqueued; online-only methods never queue and rethrow failures. Errors from the two clients
 * created here go to onError, which turns validation errors into toast messages.
 */
package com.garranex.mobile.core.api.client.house

import com.github.kittinunf.fuel.core.FuelError
import com.garranex.mobile.core.api.client.device.control.IHouseStructureService
import com.garranex.mobile.core.api.internal.base.response.BaseResponseType
import com.garranex.mobile.core.api.internal.requests.house.HouseTopologyRequest
import com.garranex.mobile.core.api.internal.requests.house.HouseTopologyResponse
import com.garranex.mobile.core.api.internal.requests.house.HouseTopologyResponsePayload
import com.garranex.mobile.core.api.internal.requests.house.base.HouseModificationInnerRequest
import com.garranex.mobile.core.api.internal.requests.house.base.HouseModificationRequest
import com.garranex.mobile.core.api.internal.requests.house.base.HouseModificationResponse
import com.garranex.mobile.core.api.internal.requests.house.base.HouseModificationResponsePayload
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
import kotlin.jvm.internal.Ref

internal class GarraNexHouseService : IGarraNexHouseService {
    private val logger = ServiceProvider.getLogger(GarraNexHouseService::class)

    /**
     * Each collaborator is resolved through the container's property delegate when the property is
     * first read, not when the service is constructed.
     */
    private val bus: IMessageBus by ServiceProvider.fetch.instance()
    private val storageProvider: IStorageProvider by ServiceProvider.fetch.instance()

    internal val topologyStore: ITopologyStoreService by ServiceProvider.fetch.instance()
    private val telemetryStore: ITelemetryStoreService by ServiceProvider.fetch.instance()
    private val houseNetworksService: IHouseNetworksService by ServiceProvider.fetch.instance()
    private val houseStructureService: IHouseStructureService by ServiceProvider.fetch.instance()
    private val houseNetworkDeviceServiceStore: IHouseNetworkDeviceServiceStore by ServiceProvider.fetch.instance()

    /**
     * Only updateOnlineOnly uses this container-provided client. The two clients below are built
     * here and hand interceptor errors to onError.
     */
    private val httpClientWithInterceptor: HttpClient by ServiceProvider.fetch.instance()
    private val httpClientWithoutInterceptor = HttpClientFactory.create({ onError(it) })
    /**
     * This is the only client that receives the withTimeout(30) call in syncInternal. Topology
     * pulls and remote updates go through httpClientWithoutInterceptor instead.
     */
    private val httpClientForSync = HttpClientFactory.create({ onError(it) })

    /**
     * Topology pulls post here, modifications put here, and queued requests are posted to
     * "$endpoint/sync".
     */
    private val endpoint = "house/topology"

    /**
     * Pushes queued requests for every house that has any. Houses are handled one after another,
     * and a failed house does not stop the rest.
     */
    override suspend fun sync() {
        val pendingRequests = topologyStore.getPushRequests()
        // groupBy(...).keys gives each house identifier once, in the order of its first request.
        // For example, requests for A, B, A yield [A, B].
        val houseIdentifiers = pendingRequests.groupBy { r -> r.houseIdentifier }.keys.toList()
        if (!houseIdentifiers.any()) {
            logger.debug("Trying to sync with server, user has no house / requests to sync...")
            return
        }

        logger.debug("Trying to sync with server (houses = ${topologyStore.get().count()}, requests = ${pendingRequests.count()})...")
        houseIdentifiers.forEach {
            logger.debug("[house:$it] Trying to sync with server, pending...")
            // The comparison with false keeps a true result and a null result (nothing pending any
            // more) together in the "all synced" branch.
            if (syncInternal(it) == false) {
                logger.debug("[house:$it] Trying to sync with server, not all requests synced")
            } else {
                logger.debug("[house:$it] Trying to sync with server, all requests synced")
            }
        }
    }

    override suspend fun getHouse(identifier: String): HouseModel? {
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

    /**
     * Pulls the server topology when a connection is reported and merges it into the store. It
     * drops houses the server no longer lists and picks a current house if none is set. The store
     * content is always returned, and on no connection or any thrown error this is the offline
     * copy.
     */
    override suspend fun get(): List<HouseModel> {
        try {
            logger.debug("Get house topology request, checking network connections...")
            if (HttpClientConnector.hasInternetConnected()) {
                logger.debug("Get house topology request pulling remote data...")

                // The trailing lambda returns the response unchanged as the result type.
                val response = httpClientWithoutInterceptor.post<HouseTopologyRequest, HouseTopologyResponse, HouseTopologyResponsePayload, HouseTopologyResponse>(
                    endpoint,
                    HouseTopologyRequest.Init.create()
                ) { it }

                logger.debug("Get house topology request done, updating local state...")
                val houses = ArrayList<HouseModel>()
                // For each remote house, any queued requests are pushed first. false means
                // requests are still pending, so the remote copy would overwrite local unsent
                // changes and is skipped. true means handleSyncResponse has already written the
                // server's post-sync house into the store, so the older pulled copy is skipped as
                // well. Only null (nothing queued) lets the pulled house into the batch update.
                response.payload.houses.forEach {
                    val syncResult = syncInternal(it.identifier)
                    if (syncResult == false) {
                        logger.debug("[house:${it.identifier}] skipping offline topology update, awaiting requests")
                    } else if (syncResult == true) {
                    } else {
                        houses.add(it)
                    }
                }

                // The store is updated once with all houses that had no queued requests. When
                // every house was skipped, the store is left as it is.
                if (houses.any()) {
                    logger.debug("[houses:${houses.map { it.identifier }}] No pending requests - syncing offline store")
                    topologyStore.update(houses)
                }
                logger.debug("Get house topology request pulling remote data, done...")

                // toList() copies the store content before removals happen inside the loop.
                // Matching ignores case. For example, with stored houses "A" and "B" and a
                // response listing only "a", "B" is removed.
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

                // When no current house is set, for example after it was removed above, the first
                // house in the store becomes current. If the store is empty, nothing is set.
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
     * Online only: failures propagate to the caller and nothing is queued. The house name only
     * serves as the log tag. The server's new house becomes the current house.
     */
    override suspend fun createHouse(request: CreateHouseRequest): HouseModel {
        val result = updateOnlineOnly(request.name, request, HouseModificationRequestType.CreateHouse)
        topologyStore.setCurrentHouse(result)
        return result
    }

    override suspend fun updateHouseInfo(request: UpdateHouseInfoRequest): HouseModel? {
        // This callback changes the local store only when update takes the offline path. On the
        // online path, the server's topology replaces the house instead.
        val callback: suspend () -> Unit = {
            topologyStore.update(request.houseIdentifier, UpdateHouseInfoCallback(request))
        }

        return update(request.houseIdentifier, request, HouseModificationRequestType.UpdateHouseInfo, callback)
    }

    override suspend fun updateHouseConfiguration(request: UpdateHouseConfigurationRequest): HouseModel? {
        val callback: suspend () -> Unit = {
            topologyStore.update(request.houseIdentifier, UpdateHouseConfigurationCallback(request))
        }

        return update(request.houseIdentifier, request, HouseModificationRequestType.UpdateHouseConfiguration, callback)
    }

    /**
     * Unlike updateHouseConfiguration, this returns nothing and propagates any failure instead of
     * queueing the change.
     */
    override suspend fun updateHouseConfigurationOnlineOnly(request: UpdateHouseConfigurationRequest) {
        updateOnlineOnly(request.houseIdentifier, request, HouseModificationRequestType.UpdateHouseConfiguration)
    }

    /**
     * Offline, the callback removes the house from the topology store, its telemetry and its
     * networks. Online, updateRemote removes the house from the store when the server returns no
     * topology for it.
     */
    override suspend fun deleteHouse(house: HouseModel): HouseModel? {
        val request = DeleteHouseRequest(house.identifier)
        val callback: suspend () -> Unit = {
            topologyStore.remove(request.houseIdentifier)
            telemetryStore.deleteAndNotify(house, null, null)
            houseNetworksService.delete(request.houseIdentifier)
        }
        return update(request.houseIdentifier, request, HouseModificationRequestType.DeleteHouse, callback)
    }

    /**
     * User attach and detach are always sent directly. Any error, including no connection, reaches
     * the caller, and nothing is stored locally on failure.
     */
    override suspend fun addHouseUser(request: AttachHouseUserRequest): HouseModel {
        return updateOnlineOnly(request.houseIdentifier, request, HouseModificationRequestType.AttachHouseUser)
    }

    override suspend fun deleteHouseUser(request: DetachHouseUserRequest): HouseModel {
        return updateOnlineOnly(request.houseIdentifier, request, HouseModificationRequestType.DetachHouseUser)
    }

    override suspend fun createHouseZone(request: AttachHouseZoneRequest): HouseModel? {
        val callback: suspend () -> Unit = {
            topologyStore.update(request.houseIdentifier, CreateHouseZoneUpdateLambda(request))
        }

        return update(request.houseIdentifier, request, HouseModificationRequestType.AttachHouseZone, callback)
    }

    /**
     * ignoreScheduleUpdate is passed through to update, which then skips refreshDependencies. This
     * is the only method that lets a caller set it.
     */
    override suspend fun updateHouseZone(request: UpdateHouseZoneRequest, ignoreScheduleUpdate: Boolean): HouseModel? {
        val callback: suspend () -> Unit = {
            topologyStore.update(request.houseIdentifier, UpdateHouseZoneCallback(request))
        }

        return update(request.houseIdentifier, request, HouseModificationRequestType.UpdateHouseZone, callback, ignoreScheduleUpdate)
    }

    override suspend fun updateHouseZoneOnlineOnly(request: UpdateHouseZoneRequest): HouseModel {
        return updateOnlineOnly(request.houseIdentifier, request, HouseModificationRequestType.UpdateHouseZone)
    }

    override suspend fun deleteHouseZone(house: HouseModel, zoneName: String): HouseModel? {
        val request = DetachHouseZoneRequest(house.identifier, zoneName)
        val callback: suspend () -> Unit = {
            telemetryStore.deleteAndNotify(house, zoneName, null)
            topologyStore.update(request.houseIdentifier, DeleteHouseZoneUpdateLambda(request))
        }
        return update(request.houseIdentifier, request, HouseModificationRequestType.DetachHouseZone, callback)
    }

    override suspend fun addHouseDevice(request: AttachHouseZoneDeviceRequest, mac: String?): HouseModel? {
        // Without a given MAC the one stored for the device with the request's serial number is used
        val deviceMac = mac ?: storageProvider.devices().deviceConfigurations
            .single { x -> x.identifier.equals(request.serialNumber, ignoreCase = true) }.mac
        val callback: suspend () -> Unit = {
            addHouseDeviceUpdateCallback(request, deviceMac)
        }
        return update(request.houseIdentifier, request, HouseModificationRequestType.AttachHouseZoneDevice, callback)
    }

    override suspend fun updateHouseDevice(request: UpdateHouseZoneDeviceRequest): HouseModel? {
        val callback: suspend () -> Unit = {
            topologyStore.update(request.houseIdentifier, UpdateHouseDeviceCallback(request))
        }
        return update(request.houseIdentifier, request, HouseModificationRequestType.UpdateHouseZoneDevice, callback)
    }

    override suspend fun updateHouseDeviceOnlineOnly(request: UpdateHouseZoneDeviceRequest): HouseModel {
        return updateOnlineOnly(request.houseIdentifier, request, HouseModificationRequestType.UpdateHouseZoneDevice)
    }

    /**
     * Offline, the callback clears the device from the network-device store and its telemetry
     * before removing it from the topology.
     */
    override suspend fun deleteHouseDevice(house: HouseModel, deviceIdentifier: String): HouseModel? {
        val request = DetachHouseZoneDeviceRequest(house.identifier, deviceIdentifier)
        val callback: suspend () -> Unit = {
            houseNetworkDeviceServiceStore.delete(deviceIdentifier)
            telemetryStore.deleteAndNotify(house, null, deviceIdentifier)
            topologyStore.update(request.houseIdentifier, DeleteHouseDeviceUpdateLambda(request))
        }
        return update(request.houseIdentifier, request, HouseModificationRequestType.DetachHouseZoneDevice, callback)
    }

    override suspend fun createHouseSchedule(request: ScheduleCreateRequest): HouseModel? {
        val callback: suspend () -> Unit = {
            topologyStore.update(request.houseIdentifier, CreateHouseScheduleUpdateLambda(request))
        }

        return update(request.houseIdentifier, request, HouseModificationRequestType.ScheduleCreate, callback)
    }

    override suspend fun deleteHouseSchedule(request: ScheduleDeleteRequest): HouseModel? {
        val callback: suspend () -> Unit = {
            topologyStore.update(request.houseIdentifier, DeleteHouseScheduleUpdateLambda(request))
        }

        return update(request.houseIdentifier, request, HouseModificationRequestType.ScheduleDelete, callback)
    }

    override suspend fun updateHouseSchedule(request: ScheduleUpdateRequest): HouseModel? {
        val callback: suspend () -> Unit = {
            topologyStore.update(request.houseIdentifier, UpdateHouseScheduleCallback(request))
        }

        return update(request.houseIdentifier, request, HouseModificationRequestType.ScheduleUpdate, callback)
    }

    override suspend fun addHouseZoneSchedule(request: ScheduleZoneAddRequest): HouseModel? {
        val callback: suspend () -> Unit = {
            topologyStore.update(request.houseIdentifier, AddHouseZoneScheduleUpdateLambda(request))
        }

        return update(request.houseIdentifier, request, HouseModificationRequestType.ScheduleZoneAdd, callback)
    }

    override suspend fun deleteHouseZoneSchedule(request: ScheduleZoneRemoveRequest): HouseModel? {
        val callback: suspend () -> Unit = {
            topologyStore.update(request.houseIdentifier, DeleteHouseZoneScheduleUpdateLambda(request))
        }
        return update(request.houseIdentifier, request, HouseModificationRequestType.ScheduleZoneRemove, callback)
    }

    override suspend fun groupHouseZoneDevices(houseIdentifier: String, devicesIds: List<String>, groupingAction: GroupingAction): HouseModel? {
        // The holder starts empty. GroupHouseZoneDevicesCallback is expected to place the grouping
        // request into it while the stored house is being updated.
        val request = Ref.ObjectRef<GroupHouseDevicesRequest>()

        // Unlike the other methods, this changes the local topology before the sync outcome is
        // known, so it happens on the online path too. There, updateRemote then replaces the house
        // with the server's topology.
        topologyStore.update(houseIdentifier, GroupHouseZoneDevicesCallback(groupingAction, request, houseIdentifier, devicesIds))

        // The local topology has already been updated above
        val callback: suspend () -> Unit = { groupHouseZoneDevicesCompletion() }

        // request is still null when the house is not stored, and the !! then throws before
        // anything is sent.
        return update(houseIdentifier, request.element!!, HouseModificationRequestType.GroupDevices, callback)
    }

    /**
     * Core offline-first path for queued modifications. First syncInternal pushes anything already
     * queued for the house. false means requests are still pending, so this change is applied
     * locally and queued behind them to keep their order. null or true lets it be sent directly. A
     * direct send that fails falls back to the same local-plus-queue path, except for a 400 Bad
     * Request, where nothing is applied. For example, with an empty queue and no connection:
     * syncInternal returns null, the put throws, and the change is stored and queued. The next
     * change then finds pending requests offline, gets false, and queues at once.
     */
    @Suppress("UnusedPrivateMember")
    private suspend fun update(
        id: String,
        request: HouseModificationInnerRequest,
        requestType: HouseModificationRequestType,
        function: suspend () -> Unit,
        ignoreScheduleUpdate: Boolean = false
    ): HouseModel? {
        logger.debug("[house:$id] [${requestType.name}] update request starting...")
        when (syncInternal(id)) {
            false -> {
                logger.debug("[house:$id] [${requestType.name}] update local storage")
                // The local callback runs before enqueueing, so the store already reflects the
                // change when the request joins the queue.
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

                    // On a successful send, dependencies are refreshed only for request types that
                    // can affect device schedules, connected devices or device groups. The offline
                    // paths refresh for every type.
                    if (requestType.canAffectDeviceSchedule() || requestType.canAffectConnectedDevices() || requestType.canAffectDeviceGroups()) {
                        logger.debug("[house:$id] [${requestType.name}] refresh dependencies....")
                        refreshDependencies(id, requestType, ignoreScheduleUpdate)
                        logger.debug("[house:$id] [${requestType.name}] refresh dependencies, done")
                    }
                } catch (ex: Throwable) {
                    // A rejected request leaves the store unchanged and is not queued, so the
                    // house is returned as the store last had it.
                    if (ex.isBadRequest()) {
                        logger.debug("[house:$id] [${requestType.name}] enqueue update request, api request failed - enqueue, skipped")
                        return topologyStore.get(id)
                    }

                    logger.debug("[house:$id] [${requestType.name}] update local storage")
                    function()
                    logger.debug("[house:$id] [${requestType.name}] enqueue update request, api request failed - enqueue")
                    topologyStore.requestEnqueue(id, requestType, request)
                    refreshDependencies(id, requestType, ignoreScheduleUpdate)
                }
            }
        }
        // This is null when the house is not in the store, for example after a delete succeeded
        // online or was applied offline.
        return topologyStore.get(id)
    }

    /**
     * Delegates to the structure service unless the caller asked to skip it. Only updateHouseZone
     * can pass true.
     */
    private suspend fun refreshDependencies(id: String, requestType: HouseModificationRequestType, ignoreScheduleUpdate: Boolean) {
        if (!ignoreScheduleUpdate) {
            logger.debug("[house:$id] [${requestType.name}] updating device schedule...")
            houseStructureService.refreshDependencies(id, requestType)
        } else {
            logger.debug("[house:$id] [${requestType.name}] updating device schedule, skipped temperature command already send")
        }
    }

    /**
     * Sends one modification and makes the server's answer authoritative. A returned topology
     * replaces the stored house, and a missing one removes it. Exceptions are not caught here;
     * update decides how to fall back.
     */
    private suspend fun updateRemote(id: String, request: HouseModificationInnerRequest, requestType: HouseModificationRequestType) {
        val response = httpClientWithoutInterceptor.put<HouseModificationRequest, HouseModificationResponse, HouseModificationResponsePayload, HouseModificationResponse>(
            endpoint,
            HouseModificationRequest.Init.create(requestType, request)
        ) { it }

        logger.debug("[house:$id] [${requestType.name}] request done, syncing offline store")
        val houseTopology = response.payload.houseTopology
        if (houseTopology != null) {
            topologyStore.update(houseTopology)
        } else {
            topologyStore.remove(id)
        }
        logger.debug("[house:$id] [${requestType.name}] request done, syncing offline store, done")
    }

    /**
     * Uses the interceptor client and never queues. A response without a topology makes the !!
     * throw, which is logged and rethrown like any transport error. The caller receives the
     * server's house model.
     */
    @Suppress("UnusedPrivateMember")
    private suspend fun <T : HouseModificationInnerRequest> updateOnlineOnly(id: String, request: T, requestType: HouseModificationRequestType): HouseModel {
        logger.debug("[house:$id] [${requestType.name}] update request starting...")
        try {
            val response = httpClientWithInterceptor.put<HouseModificationRequest, HouseModificationResponse, HouseModificationResponsePayload, HouseModificationResponse>(
                endpoint,
                HouseModificationRequest.Init.create(requestType, request)
            ) { it }

            val data = response.payload.houseTopology!!
            logger.debug("[house:$id] [${requestType.name}] request done, syncing offline store")
            topologyStore.update(data)
            logger.debug("[house:$id] [${requestType.name}] request done, syncing offline store, done.")
            return data
        } catch (ex: Throwable) {
            logger.error("[house:$id] [${requestType.name}]] request fail.", ex)
            throw ex
        }
    }

    // Returns null when nothing is pending, true when the pending requests were synced, false otherwise
    private suspend fun syncInternal(houseIdentifier: String): Boolean? = withContext(Dispatchers.IO) {
        logger.debug("[house:$houseIdentifier] Try to push remaining update requests")

        val pendingRequests = topologyStore.getPushRequests(houseIdentifier)
        if (!pendingRequests.any()) {
            logger.debug("[house:$houseIdentifier] Try to push remaining update requests, completed - no request to process")
            return@withContext null
        }

        logger.debug("[house:$houseIdentifier] Found ${pendingRequests.count()} update requests")
        return@withContext try {
            if (HttpClientConnector.hasInternetConnected()) {
                val request = HouseSyncRequest.Init.create(houseIdentifier)
                    .apply {
                        pendingRequests.forEach {
                            (payload as HouseSyncRequestPayload).modifications.add(HouseModelChange.Init.fromModelChange(it))
                        }
                    }

                // The timeout is set on every call, before the post is sent.
                httpClientForSync.withTimeout(30)
                logger.debug("[house:$houseIdentifier] Sending update requests with timeout - 30 [s]...")
                val model = httpClientForSync.post<HouseSyncRequest, HouseSyncResponse, HouseSyncResponsePayload, HouseSyncResponse>(
                    "$endpoint/sync",
                    request
                ) { it }.payload

                logger.debug("[house:$houseIdentifier] Sending update requests, done")
                handleSyncResponse(houseIdentifier, pendingRequests, request.payload as HouseSyncRequestPayload, model)
            } else {
                logger.debug("[house:$houseIdentifier] Sending update requests, skipped - no internet connection...")
                false
            }
        } catch (e: Throwable) {
            logger.debug("[house:$houseIdentifier] Failed to push remaining update requests - cannot access remote server")
            return@withContext false
        }
    }

    /**
     * Only response.state decides the outcome. On Synced, every request that was sent is dequeued,
     * including those the server reported with an issue. The stored house is then replaced by the
     * server's copy, or removed if the server returned none. On Failed, the queue and store are
     * left unchanged and false keeps callers on the local path.
     */
    private suspend fun handleSyncResponse(
        houseIdentifier: String,
        modifications: List<HouseModelChange>,
        request: HouseSyncRequestPayload,
        response: HouseSyncResponsePayload
    ): Boolean {
        // This loop only logs each sent modification as synced, ignored with its issue, or not
        // processed, matched by ack. It changes no state.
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
                modifications.forEach {
                    topologyStore.requestDequeue(it)
                }

                if (response.house == null) {
                    logger.debug("[house:$houseIdentifier] Synced - removing house from local store")
                    topologyStore.remove(houseIdentifier)
                } else {
                    logger.debug("[house:$houseIdentifier] Synced - updating house in local store")
                    topologyStore.update(response.house!!)
                }
                true
            }

            SyncModificationState.Failed -> {
                logger.debug("[house:$houseIdentifier] Sync result - Sync failed")
                false
            }
        }
    }

    /**
     * Treats an intercepted error model as a bad request only when its type is a model validation
     * error.
     */
    private fun ResponseInterceptor.ResponseErrorModel.isBadRequest() = type == BaseResponseType.ModelValidationError
    /**
     * A thrown error counts as a bad request only when it is a FuelError whose cause has exactly
     * this message. Any other failure, for example a connection error, makes update queue the
     * change.
     */
    private fun Throwable.isBadRequest(): Boolean {
        val innerException = this.cause
        if (this is FuelError && innerException != null) {
            return innerException.message == "HTTP Exception 400 Bad Request"
        }

        return false
    }

    /**
     * Receives errors from the two clients created in this class. Each issue of a validation error
     * is posted to the bus as its own toast, with the error's translate flag. Other errors are
     * only logged.
     */
    private fun onError(error: ResponseInterceptor.ResponseErrorModel) {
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
