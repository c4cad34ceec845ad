/*
 * Declares the storage contract: suspend getters for local state, user context, preferences, house
 * networks and devices, each paired with an update method. Each update method hands the stored
 * object to a callback that returns nothing, so changes are made on the object passed in. The
 * remaining methods cover clearing the cache, forcing a preference reload, flushing, configuring
 * with an Android context, and reading or setting a version string.
 */
package com.garranex.mobile.core.providers.common.storage

import android.content.Context

import com.garranex.mobile.core.providers.common.storage.models.Devices
import com.garranex.mobile.core.providers.common.storage.models.HouseNetworks
import com.garranex.mobile.core.providers.common.storage.models.LocalState
import com.garranex.mobile.core.providers.common.storage.models.UserContext
import com.garranex.mobile.core.providers.common.storage.models.UserPreferences

interface IStorageProvider {
    suspend fun localState(): LocalState
    suspend fun userContext(): UserContext
    suspend fun userPreferences(): UserPreferences
    suspend fun houseNetworks(): HouseNetworks
    suspend fun devices(): Devices
    suspend fun updateUserContext(updateCallback: ((UserContext) -> Unit))
    suspend fun updateLocalState(updateCallback: ((LocalState) -> Unit))
    suspend fun updateUserPreferences(updateCallback: ((UserPreferences) -> Unit))
    suspend fun updateHouseNetworks(updateCallback: ((HouseNetworks) -> Unit))
    suspend fun updateDevices(updateCallback: ((Devices) -> Unit))

    fun clearCache()
    suspend fun forceLoadUserPreferences()
    fun flush()
    fun configure(context: Context)
    fun getVersion(): String
    fun setVersion(version: String)
}
