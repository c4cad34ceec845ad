/*
 * Contract for querying device configurations over the house network; by default the identifier
 * list and network are null and the timeout is ten seconds.
 */
package com.garranex.mobile.core.network.interfaces

import android.net.Network
import com.garranex.mobile.core.network.frames.messages.DeviceConfigurationResponse
import java.net.SocketException

internal interface IHouseNetworkService {
    @Throws(SocketException::class)
    suspend fun getDevicesConfiguration(
        deviceIdentifiers: List<String>? = null,
        timeoutSeconds: Int = 10,
        network: Network? = null,
    ) : List<DeviceConfigurationResponse>
}
