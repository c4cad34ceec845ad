/*
 * Contract for resolving device endpoints and configurations of a house, with the network methods
 * taking an optional Android Network that defaults to null.
 */
package com.garranex.mobile.core.network.interfaces

import android.net.Network
import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.network.models.query.DeviceEndpointQuery
import com.garranex.mobile.core.network.models.query.SingleDeviceEndpointQuery
import com.garranex.mobile.core.providers.common.storage.models.DeviceConfiguration

internal interface IHouseNetworkDeviceService {
    /**
     * Mutable, so callers can switch caching on or off between calls on the same instance.
     */
    var useCaching : Boolean

    suspend fun getDeviceEndpoint(
        query: SingleDeviceEndpointQuery,
        skipp: Boolean,
        network: Network? = null,
    ): String?;

    suspend fun getDeviceEndpoints2Fetch(house : HouseModel) : List<String>;
    /**
     * Returns a String-keyed map, the same shape that IHouseNetworkDeviceServiceStore.add accepts.
     */
    suspend fun getDeviceConfigurations(
        query: DeviceEndpointQuery,
        network: Network? = null,
    ) : Map<String, DeviceConfiguration>

    suspend fun removeDeviceEndpoint(deviceIdentifier: String);

    fun canGetEndpoints(network: Network? = null): Boolean;
}
