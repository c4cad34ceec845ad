/*
 * Declares the local-network operations: checking whether a device is reachable, optionally over a
 * given Android Network, and sending it Wi-Fi credentials.
 */
package com.garranex.mobile.core.api.client.device.network

import android.net.Network

import com.garranex.mobile.core.providers.common.network.models.LocalNetworkCredentials

interface IGarraNexHouseDeviceNetworkService {

    suspend fun isConnected(serialNumber: String, network: Network? = null): Boolean

    suspend fun configure(serialNumber: String, credentials: LocalNetworkCredentials): Boolean
}
