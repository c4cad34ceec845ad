/*
 * Declares how to connect to a local network with credentials and a type, check whether a named
 * network is connected, and read network information, with the last two optionally scoped to a
 * given Android Network.
 */
package com.garranex.mobile.core.providers.common.network.interfaces

import android.net.Network
import com.garranex.mobile.core.providers.common.network.models.LocalNetworkCredentials
import com.garranex.mobile.core.providers.common.network.models.LocalNetworkType
import com.garranex.mobile.core.providers.common.network.models.NetworkInformation

interface INetworkService
{
    // Success is reported through the suspending callback, whose Network argument may be null.
    suspend fun connect(credential: LocalNetworkCredentials, type: LocalNetworkType, timeoutSeconds: Int, onSucces : suspend (Network?) -> Unit)
    suspend fun isConnected(name:String, timeoutSeconds: Int, network: Network? = null): Boolean
    fun get(network: Network? = null): NetworkInformation?
}
