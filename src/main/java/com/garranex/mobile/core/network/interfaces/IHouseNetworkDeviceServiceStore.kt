/*
 * Storage contract for device configurations: add takes a String-keyed map of them, while get and
 * delete work on one device identifier.
 */
package com.garranex.mobile.core.network.interfaces

import com.garranex.mobile.core.providers.common.storage.models.DeviceConfiguration

internal interface IHouseNetworkDeviceServiceStore {
    suspend fun getAll() : List<String>;

    suspend fun add(mappings: Map<String, DeviceConfiguration>);

    suspend fun delete(deviceIdentifier: String);

    suspend fun prune();

    suspend fun get(deviceIdentifier: String): DeviceConfiguration?;
}
