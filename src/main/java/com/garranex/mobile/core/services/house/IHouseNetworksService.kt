package com.garranex.mobile.core.services.house

import android.net.Network
import com.garranex.mobile.core.providers.common.network.models.LocalNetworkCredentials
import com.garranex.mobile.core.providers.common.storage.models.HouseNetwork

/**
 * Links houses to local networks. Methods taking a nullable Network fall back to the phone's
 * current network when it is null, so addCurrent and getCurrent depend on what the phone is
 * connected to at call time.
 */
interface IHouseNetworksService {

    /**
     * Add a network to house
     * @param houseIdentifier Identifier of house
     * @param network New network
     */
    suspend fun add(houseIdentifier: String, network: LocalNetworkCredentials)

    /**
     * Add current house/network pair
     * @param houseIdentifier Identifier of house
     * @param network Current network to link with house (default is current phone network)
     */
    suspend fun addCurrent(houseIdentifier: String, network: Network? = null)

    /**
     * Removes information associated with a house
     * @param houseIdentifier Identifier of house
     */
    suspend fun delete(houseIdentifier: String)

    /**
     * Get house and network metadata
     * @param houseIdentifier Identifier of house
     * @return House network, or null when none is stored
     */
    suspend fun get(houseIdentifier: String): HouseNetwork?

    /**
     * Get the SSID of the current phone network
     * @param network Current network to query (default is current phone network)
     */
    suspend fun getCurrent(network: Network? = null): String?
}
