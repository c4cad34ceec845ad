/*
 * Resolves local network endpoints for house devices, reading them first from an injected store
 * and otherwise querying devices through the house network service over Wi-Fi. Each reply becomes
 * a DeviceConfiguration keyed by device identifier. When caching is on, the map is added to the
 * store and the current house's identifier is recorded against the network used.
 * getDeviceEndpoints2Fetch picks the devices that still lack a stored entry. Dependencies are
 * obtained through delegated properties on the service provider container.
 */
package com.garranex.mobile.core.network

import android.net.Network

import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.api.models.house.extensions.isSensor
import com.garranex.mobile.core.network.frames.messages.DeviceConfigurationResponse
import com.garranex.mobile.core.network.interfaces.IHouseNetworkDeviceService
import com.garranex.mobile.core.network.interfaces.IHouseNetworkDeviceServiceStore
import com.garranex.mobile.core.network.interfaces.IHouseNetworkService
import com.garranex.mobile.core.network.models.query.DeviceEndpointQuery
import com.garranex.mobile.core.network.models.query.SingleDeviceEndpointQuery
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import com.garranex.mobile.core.providers.common.network.NetworkManagers
import com.garranex.mobile.core.providers.common.storage.models.DeviceConfiguration
import com.garranex.mobile.core.services.house.IHouseNetworksService

import kotlinx.coroutines.delay

import org.kodein.di.generic.instance

class HouseNetworkDeviceService : IHouseNetworkDeviceService {
    private var logger: ILogger = ServiceProvider.getLogger(HouseNetworkDeviceService::class)
    private val houseNetworkService by ServiceProvider.fetch.instance<IHouseNetworkService>()
    private val serviceStore by ServiceProvider.fetch.instance<IHouseNetworkDeviceServiceStore>()
    private val networkManagers by ServiceProvider.fetch.instance<NetworkManagers>()
    private val houseNetworksService by ServiceProvider.fetch.instance<IHouseNetworksService>()

    /**
     * When false, fetched configurations are still returned, but they are not written to the store
     * and the house network is not recorded.
     */
    override var useCaching: Boolean = true

    /**
     * Both checks must pass; the network, even when null, is handed unchanged to isDeviceOnWifi.
     */
    override fun canGetEndpoints(network: Network?): Boolean {
        return networkManagers.isWifiEnabled() && networkManagers.isDeviceOnWifi(network)
    }

    override suspend fun removeDeviceEndpoint(deviceIdentifier: String) {
        logger.debug("(Device:${deviceIdentifier}) Remove device endpoint")
        serviceStore.delete(deviceIdentifier)
    }

    /**
     * Walks every zone's devices in order and keeps those with no stored entry. A device listed in
     * two zones is checked once per zone, so it can be added once per zone.
     */
    override suspend fun getDeviceEndpoints2Fetch(house: HouseModel): List<String> {
        val existingDeviceIdentifiers = serviceStore.getAll()

        logger.debug("(House:${house.identifier}) Checking device endpoints to fetch...")

        val selectedDeviceIdentifiers = ArrayList<String>()

        for (zone in house.zones) {
            for (device in zone.devices) {

                if (existingDeviceIdentifiers.any { group -> group == device.deviceIdentifier }) {
                    continue
                }

                // Sensors are only fetched when every device of their zone is a sensor
                if (device.isSensor() && !zone.devices.all { it.isSensor() }) {
                    continue
                }

                // Example: a zone with two sensors and one light yields only the light, while a
                // zone holding only two sensors yields both sensors.
                selectedDeviceIdentifiers.add(device.deviceIdentifier)
            }
        }

        logger.debug("(House:${house.identifier}) Checking device endpoints to fetch, selected $selectedDeviceIdentifiers...")

        return selectedDeviceIdentifiers
    }

    /**
     * A store hit returns the cached endpoint with no network access; on a miss, skipp set to true
     * returns null instead of querying the devices.
     */
    override suspend fun getDeviceEndpoint(
        query: SingleDeviceEndpointQuery,
        skipp: Boolean,
        network: Network?,
    ): String? {
        val endpoint = serviceStore.get(query.id)

        if (endpoint != null) {
            return endpoint.endpoint
        }

        if (skipp) {
            logger.debug("(Device:${query.id}) Getting device endpoint, not found locally sending broadcast with setup skipped...")
            return null
        }

        logger.debug("(Device:${query.id}) Getting device endpoint, not found locally sending broadcast with setup - $query")
        // A miss runs the full retrying lookup below, which also caches every device found when
        // useCaching is on, not just this one.
        val endpoints = getDeviceConfigurations(query, network)

        if (!endpoints.containsKey(query.id)) {
            logger.debug("(Device:${query.id}) Getting device endpoint, broadcast failed device not found")
            return null
        }

        // The non-null assertion relies on the containsKey check just above.
        return endpoints[query.id]!!.endpoint
    }

    /**
     * Retries by calling itself while query.retryCount is above zero, decrementing the count on
     * the query object, so the caller sees the count reduced afterwards.
     */
    override suspend fun getDeviceConfigurations(
        query: DeviceEndpointQuery,
        network: Network?,
    ): MutableMap<String, DeviceConfiguration> {
        logger.debug("Getting device configurations, starting....")
        val deviceEndpointWhenOn = mutableMapOf<String, DeviceConfiguration>()

        var groupDevices: List<DeviceConfigurationResponse> = emptyList()

        // Missing Wi-Fi and any thrown error both leave groupDevices empty, so both fall into the
        // same retry path below.
        try {
            if (!canGetEndpoints(network)) {
                logger.debug("Getting device configurations, checking wifi connection, wifi not connected - retrying....")
            } else {
                logger.debug("Getting device configurations, checking wifi connection, wifi connected - pulling....")
                groupDevices = houseNetworkService.getDevicesConfiguration(
                    query.deviceIdentifiers,
                    query.timeoutSeconds,
                    network
                )
            }
        } catch (error: Throwable) {
            logger.debug("Getting device configurations, failed with error ${error.message} will retry....")
        }

        if (!groupDevices.any()) {
            logger.debug("Getting device configurations, failed retrying...")

            // Example: with retryCount 2, the first attempt fails and the count drops to 1; after
            // 100 ms the second fails and it drops to 0; after another 100 ms the third fails and
            // an empty map is returned.
            if (query.retryCount > 0) {
                query.retryCount--

                logger.debug("Getting device configurations, failed retrying delay...")
                delay(100)
                logger.debug("Getting device configurations, failed retrying delay done (retry count ${query.retryCount})...")
                return getDeviceConfigurations(query, network)
            }

            return deviceEndpointWhenOn
        }

        logger.debug("Getting device configurations, done found ${groupDevices.size} devices.")

        // associateBy keeps the last response for each identifier, so duplicate replies from one
        // device collapse into one entry.
        val groupedByDeviceIdentifier = groupDevices.associateBy {
            it.deviceIdentifier
        }

        for ((key, value) in groupedByDeviceIdentifier) {
            deviceEndpointWhenOn[key] = DeviceConfiguration.create(value)
        }

        if (!useCaching) {
            logger.debug("Getting device configurations, update device configuration store - ignoring.")
            return deviceEndpointWhenOn
        }

        logger.debug("Getting device configurations, update device configuration store.")
        // The store is updated before the house lookup, so entries stay cached even when recording
        // the network fails.
        serviceStore.add(deviceEndpointWhenOn)

        // A missing current house or a thrown error only skips recording the network; the map
        // built above is still returned.
        try {
            val house = GarraNexClient.houseService.getCurrentHouse()

            if (house == null) {
                logger.debug("Getting device configurations, failed 2 update local network info - skipped no house info.")
                return deviceEndpointWhenOn
            }

            houseNetworksService.addCurrent(house.identifier, network)
        } catch (e: Throwable) {
            logger.debug("Getting device configurations, failed 2 update local network info - ${e.message}.")
            return deviceEndpointWhenOn
        }

        return deviceEndpointWhenOn
    }
}
