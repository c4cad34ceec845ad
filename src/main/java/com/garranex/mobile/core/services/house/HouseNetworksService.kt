/*
 * Keeps the Wi-Fi network remembered for each house in the storage provider's house network list,
 * and keeps it in step with the network the device is on. Entries are matched by house identifier
 * ignoring case. add removes any existing match before appending, so it acts as a replace within
 * one storage update. addCurrent reads the current network from the network service, compares its
 * SSID with the stored one, and calls add only when the stored entry is missing or differs.
 */
package com.garranex.mobile.core.services.house

import android.net.Network
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import com.garranex.mobile.core.providers.common.network.interfaces.INetworkService
import com.garranex.mobile.core.providers.common.network.models.LocalNetworkCredentials
import com.garranex.mobile.core.providers.common.storage.IStorageProvider
import com.garranex.mobile.core.providers.common.storage.models.HouseNetwork
import org.kodein.di.generic.instance

class HouseNetworksService : IHouseNetworksService {

    private var logger: ILogger = ServiceProvider.getLogger(this::class)
    private val storageProvider by ServiceProvider.fetch.instance<IStorageProvider>()
    private val networkService by ServiceProvider.fetch.instance<INetworkService>()

    override suspend fun get(houseIdentifier: String): HouseNetwork? {
        val houseNetworks = storageProvider.houseNetworks()

        val houseNetwork = getInternal(houseIdentifier, houseNetworks.list)

        if (houseNetwork == null) {
            logger.debug("house($houseIdentifier) House network not found.")
        }

        return houseNetwork
    }

    /**
     * Returns null when the network service finds no information for the given network.
     */
    override suspend fun getCurrent(network: Network?): String? {
        return networkService.get(network)?.ssid
    }

    /**
     * The whole remove-and-append runs inside one updateHouseNetworks block, so it reads and
     * changes a single list.
     */
    override suspend fun add(houseIdentifier: String, network: LocalNetworkCredentials) {
        storageProvider.updateHouseNetworks {
            val houseNetwork = getInternal(houseIdentifier, it.list)

            if (houseNetwork != null) {
                logger.debug("house($houseIdentifier) Delete '${houseNetwork.network.ssid}' house network.")
                it.list.remove(houseNetwork)
            }

            logger.debug("house($houseIdentifier) Adding '${network.ssid}' house network.")

            // The password is stored both inside the credentials and as a separate field.
            it.list.add(
                HouseNetwork(houseIdentifier, network, network.password)
            )
        }
    }

    override suspend fun addCurrent(houseIdentifier: String, network: Network?) {
        logger.debug("house($houseIdentifier) Trying to update house network info...")

        // When the current network cannot be read, nothing is stored or logged beyond the first
        // message.
        val currentNetwork = networkService.get(network) ?: return

        val houseNetwork = get(houseIdentifier)
        // These credentials carry no password, so any change of SSID replaces the stored entry
        // with one whose password is null.
        val houseNetworkCredentials = LocalNetworkCredentials(currentNetwork.ssid, null)

        if (houseNetwork == null) {
            logger.debug("house($houseIdentifier) House network set to [${currentNetwork.ssid}]")

            add(houseIdentifier, houseNetworkCredentials)
        } else if (houseNetwork.network.ssid.equals("<unknown ssid>", true)) {
            if (!currentNetwork.ssid.equals("<unknown ssid>", true)) {
                logger.debug("house($houseIdentifier) House network changed from [${houseNetwork.network.ssid}] to [${currentNetwork.ssid}]")
                add(houseIdentifier, houseNetworkCredentials)
            } else {
                logger.debug("house($houseIdentifier) House network unknown...")
            }
        } else {
            // The comparison ignores case, so a stored 'Home' and a current 'home' count as
            // unchanged.
            if (!houseNetwork.network.ssid.equals(currentNetwork.ssid, true)) {
                logger.debug("house($houseIdentifier) House network changed from [${houseNetwork.network.ssid}] to [${currentNetwork.ssid}]")
                add(houseIdentifier, houseNetworkCredentials)
            } else {
                logger.debug("house($houseIdentifier) House network not changed [${houseNetwork.network.ssid}]")
            }
        }
    }

    /**
     * Nothing in the list changes when the house has no entry.
     */
    override suspend fun delete(houseIdentifier: String) {
        storageProvider.updateHouseNetworks {
            val houseNetwork = getInternal(houseIdentifier, it.list)

            if (houseNetwork != null) {
                logger.debug("house($houseIdentifier) Delete '${houseNetwork.network.ssid}' house network.")

                it.list.remove(houseNetwork)
            }
        }
    }

    /**
     * Returns the first entry whose identifier matches ignoring case, so 'HouseA' and 'housea'
     * find the same entry.
     */
    private fun getInternal(houseIdentifier: String, networks: List<HouseNetwork>): HouseNetwork? {
        return networks.find { it.houseIdentifier.equals(houseIdentifier, true) }
    }
}
