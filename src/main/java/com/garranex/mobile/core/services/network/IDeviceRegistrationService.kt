/*
 * Declares suspending calls that send local network credentials to a device and check whether the
 * device or the network is connected, each answering with a Boolean.
 */
package com.garranex.mobile.core.services.network

import android.net.Network
import com.garranex.mobile.core.providers.common.network.models.LocalNetworkCredentials

interface IDeviceRegistrationService {
    suspend fun sendConfiguration(
        deviceIdentifier: String,
        credentials: LocalNetworkCredentials
    ): Boolean

    suspend fun isDeviceConnected(deviceIdentifier: String, network: Network? = null): Boolean

    suspend fun isNetworkConnected(credentials: LocalNetworkCredentials, timeoutSeconds: Int): Boolean
}
