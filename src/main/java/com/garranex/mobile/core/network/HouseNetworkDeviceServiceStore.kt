/*
 * Keeps per-device configurations in the storage provider's device list, matching entries by
 * identifier without regard to case. Reads fetch the list through storageProvider.devices().
 * Writes go through updateDevices with a lambda that edits the list in place. add replaces the
 * entry matching each map key and then appends the new configuration, delete removes the first
 * match, and prune empties the list. byId is the matcher that get, add and delete all use.
 */
package com.garranex.mobile.core.network

import com.garranex.mobile.core.network.interfaces.IHouseNetworkDeviceServiceStore
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import com.garranex.mobile.core.providers.common.storage.IStorageProvider
import com.garranex.mobile.core.providers.common.storage.models.DeviceConfiguration
import org.kodein.di.generic.instance

class HouseNetworkDeviceServiceStore : IHouseNetworkDeviceServiceStore {
    internal var logger: ILogger = ServiceProvider.getLogger(HouseNetworkDeviceServiceStore::class)

    private val storageProvider: IStorageProvider by ServiceProvider.fetch.instance()

    /**
     * Returns null when nothing matches. If two entries differ only in case, the first one in list
     * order wins.
     */
    override suspend fun get(deviceIdentifier: String): DeviceConfiguration? {
        // get all devices endpoints from storage
        val ds = storageProvider.devices()

        // attempt to get the endpoint information for the given device
        return ds.deviceConfigurations.firstOrNull { d -> byId(deviceIdentifier, d) }
    }

    override suspend fun getAll(): List<String> {
        // get all configured device endpoints from storage
        return storageProvider
            .devices()
            .deviceConfigurations
            .map { it.identifier }
    }

    override suspend fun add(mappings: Map<String, DeviceConfiguration>) {
        // update all device configuratons...
        storageProvider.updateDevices { ds ->
            // add or update the endpoint informations for each device
            mappings.forEach { m ->
                // print some nice log
                logger.debug("(Device:${m.key}) Updating device endpoint to ${m.value.endpoint}.")

                // store the device's endpoint...
                val id = m.key
                // Only the first entry matching the key is removed, so for key "ABC" an existing
                // "abc" entry is dropped before the new value is appended. The appended
                // configuration's own identifier is not compared with the key.
                ds.deviceConfigurations
                    .firstOrNull { d -> byId(id, d) }
                    ?.let { ds.deviceConfigurations.remove(it) }

                ds.deviceConfigurations.add(m.value)
            }
        }
    }

    /**
     * When no entry matches, the list is left as it was, but updateDevices still runs.
     */
    override suspend fun delete(deviceIdentifier: String) {
        logger.debug("(Device:$deviceIdentifier) Delete device endpoint information,...")
        storageProvider.updateDevices { ds ->
            ds.deviceConfigurations
                .firstOrNull { d -> byId(deviceIdentifier, d) }
                ?.let { ds.deviceConfigurations.remove(it) }
        }
    }

    override suspend fun prune() {
        // notify some nice message
        logger.debug("Delete all device endpoints information...")

        // delete all configurations...
        storageProvider.updateDevices { ds -> ds.deviceConfigurations = mutableListOf() }
    }

    internal fun byId(deviceIdentifier: String, d: DeviceConfiguration): Boolean {
        return d.identifier.equals(deviceIdentifier, ignoreCase = true)
    }
}
