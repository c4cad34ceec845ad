package com.garranex.mobile.core.services.house

import com.garranex.mobile.core.api.internal.requests.house.base.HouseModificationInnerRequest
import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.api.models.house.HouseModificationRequestType
import com.garranex.mobile.core.providers.common.storage.models.HouseModelChange

/**
 * Local store of house models plus a queue of pending modification requests, read back as push
 * requests. The update callback runs only when the house is stored and must return the model to
 * keep. Changes are announced on the event bus through TopologyStoreServiceChangeMessage, and
 * requestDequeue takes a change as returned by getPushRequests.
 */
interface ITopologyStoreService {

    /**
     * Get current house
     */
    suspend fun getCurrentHouse(): HouseModel?

    /**
     * Set current house (see event bus message for updates)
     */
    suspend fun setCurrentHouse(house: HouseModel)

    /**
     * Get house by identifier
     * @param houseIdentifier Identifier of house
     */
    suspend fun get(houseIdentifier: String): HouseModel?

    /**
     * Get all known house models
     */
    suspend fun get(): List<HouseModel>

    /**
     * Get push requests
     * @param houseIdentifier Identifier of house
     */
    suspend fun getPushRequests(houseIdentifier: String): List<HouseModelChange>

    /**
     * Get push requests
     */
    suspend fun getPushRequests(): List<HouseModelChange>

    /**
     * Update value of house identifier thru callback
     * @param houseIdentifier Identifier of house
     * @param updateCallback Update callback (see supplied house parameter)
     */
    suspend fun update(houseIdentifier: String, updateCallback: (HouseModel) -> HouseModel)

    /**
     * Update actual records to match supplied list
     * @param models Supplied list
     */
    suspend fun update(models: List<HouseModel>)

    /**
     * Update actual house collection
     * @param model House header model to replace/add/update
     */
    suspend fun update(model: HouseModel)

    /**
     * Remove house identifier
     * @param houseIdentifier Identifier of house
     */
    suspend fun remove(houseIdentifier: String)

    /**
     * Enqueue modification request
     * @param id Identifier
     * @param requestType Type of request sent
     * @param request Inner request
     */
    suspend fun requestEnqueue(
        id: String,
        requestType: HouseModificationRequestType,
        request: HouseModificationInnerRequest
    )

    /**
     * Dequeue modification request
     * @param change House modification change
     */
    suspend fun requestDequeue(
        change: HouseModelChange
    )
}
