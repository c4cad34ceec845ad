/*
 * Keeps house topology models, the selected house identifier and a queue of pending per-house
 * modification requests in the storage provider's local state, and posts change messages on the
 * bus. Reads go through localState(), and writes go through updateLocalState lambdas. Saving a
 * model replaces any stored model with the same identifier and then posts a
 * TopologyStoreServiceChangeMessage. Queued requests carry a per-house ack number, and per-house
 * reads return them sorted by it. Removing the selected house moves the selection to the first
 * remaining model.
 */
package com.garranex.mobile.core.services.house

import com.garranex.mobile.core.api.internal.requests.house.base.HouseModificationInnerRequest
import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.api.models.house.HouseModificationRequestType
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import com.garranex.mobile.core.providers.common.messagebus.IMessageBus
import com.garranex.mobile.core.providers.common.storage.IStorageProvider
import com.garranex.mobile.core.providers.common.storage.models.HouseModelChange
import org.kodein.di.generic.instance

class TopologyStoreService : ITopologyStoreService {
    private val logger: ILogger = ServiceProvider.getLogger(TopologyStoreService::class)
    private val storageProvider: IStorageProvider by ServiceProvider.fetch.instance()
    private val bus: IMessageBus by ServiceProvider.fetch.instance()

    override suspend fun get(): MutableList<HouseModel> {
        val localState = storageProvider.localState()
        return localState.housesTopology
    }

    override suspend fun get(houseIdentifier: String): HouseModel? {
        return internalGet(houseIdentifier)
    }

    override suspend fun getCurrentHouse(): HouseModel? {
        val localState = storageProvider.localState()
        // Yields null when no stored model matches the current identifier, for example when it was
        // set to an empty string after the last house was removed.
        return localState.housesTopology.firstOrNull {
            it.identifier == localState.currentHouseIdentifier
        }
    }

    override suspend fun getPushRequests(): MutableList<HouseModelChange> {
        return storageProvider.localState().housesTopologyChanges
    }

    override suspend fun getPushRequests(houseIdentifier: String): List<HouseModelChange> {
        return internalGetPushRequests(houseIdentifier)
    }

    override suspend fun update(model: HouseModel) {
        internalUpdate(model)
    }

    override suspend fun update(models: List<HouseModel>) {
        storageProvider.updateLocalState { state ->
            models.forEach { model ->
                val identifier = model.identifier
                // Removing the matching model before adding keeps one model per identifier, and
                // the replaced model moves to the end of the list.
                state.housesTopology.firstOrNull { it.identifier == identifier }
                    ?.let { existing -> state.housesTopology.remove(existing) }
                logger.debug("[house:$identifier] Update topology model")
                state.housesTopology.add(model)
            }
        }
        // Events are posted only after the whole batch has been written, one per model.
        // internalUpdate posts from inside the update lambda instead.
        models.forEach { notifyAboutHouseTopologyChange(it) }
    }

    override suspend fun update(houseIdentifier: String, updateCallback: (HouseModel) -> HouseModel) {
        // For an unknown identifier the callback is never called and nothing is stored or posted.
        internalGet(houseIdentifier)?.let {
            val newModel = updateCallback(it)
            internalUpdate(newModel)
        }
    }

    override suspend fun remove(houseIdentifier: String) {
        logger.debug("[house:$houseIdentifier] Remove topology model")
        // The model is looked up in a separate read before the update lambda runs.
        val existingHouse = internalGet(houseIdentifier)
        storageProvider.updateLocalState { state ->
            state.housesTopology.remove(existingHouse)

            // An event is posted only when the selected house is removed, and it carries the new
            // first house, or null if none remain.
            if (state.currentHouseIdentifier == houseIdentifier) {
                logger.debug("Removing selected house. Current house set to first from topology.")
                val firstHouse = state.housesTopology.firstOrNull()
                // With no houses left the selection becomes an empty string.
                state.currentHouseIdentifier = firstHouse?.identifier ?: ""
                notifyAboutHouseTopologyChange(firstHouse)
            }
        }
    }

    override suspend fun requestEnqueue(id: String, requestType: HouseModificationRequestType, request: HouseModificationInnerRequest) {
        val currentChanges = internalGetPushRequests(id)
        // Next ack follows the last queued request of this house
        val ack = if (currentChanges.any()) currentChanges.last().ack + 1 else 1

        storageProvider.updateLocalState { state ->
            val change = HouseModelChange.toModelChange(id, requestType, request, ack)
            state.housesTopologyChanges.add(change)
            logger.debug("[house:${id}][${requestType.name}][ack:$ack] [$requestType] Enqueue update request: $change")
        }
    }

    override suspend fun requestDequeue(change: HouseModelChange) {
        val houseIdentifier = change.houseIdentifier
        logger.debug("[house:$houseIdentifier][${change.requestType}][ack:${change.ack}] Dequeue update request $change")
        storageProvider.updateLocalState { state ->
            state.housesTopologyChanges.remove(change)
        }
    }

    override suspend fun setCurrentHouse(house: HouseModel) {
        storageProvider.updateLocalState {
            it.currentHouseIdentifier = house.identifier
        }
    }

    private suspend fun internalGet(houseIdentifier: String): HouseModel? {
        val models = storageProvider.localState().housesTopology
        return models.firstOrNull { it.identifier == houseIdentifier  }
    }

    private suspend fun internalGetPushRequests(houseIdentifier: String): List<HouseModelChange> {
        val changes =  storageProvider.localState().housesTopologyChanges
        val filtered = changes.filter { it.houseIdentifier == houseIdentifier }
        // Sorting by ack is what makes last() in requestEnqueue return the highest ack.
        return filtered.sortedBy { it.ack }
    }

    private suspend fun internalUpdate(model: HouseModel) {
        val identifier = model.identifier
        storageProvider.updateLocalState { state ->
            state.housesTopology.firstOrNull { it.identifier == identifier }
                ?.let { existing -> state.housesTopology.remove(existing) }
            logger.debug("[house:$identifier] Update topology model")
            state.housesTopology.add(model)
            // The event is posted while still inside the updateLocalState lambda.
            notifyAboutHouseTopologyChange(model)
        }
    }

    private fun notifyAboutHouseTopologyChange(house: HouseModel?) {
        logger.debug("House(${house?.identifier}) sending topology change event")
        // A null house is posted as is, which happens when the selected house was removed and none
        // remain.
        bus.post(TopologyStoreServiceChangeMessage(house))
    }
}
