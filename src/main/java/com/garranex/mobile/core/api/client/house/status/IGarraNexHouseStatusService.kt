/*
 * Declares three telemetry refresh overloads: for a whole house, for a house with one given
 * reading, or for a device with an optional device list. Only the device form returns the routed
 * telemetry list.
 */
package com.garranex.mobile.core.api.client.house.status

import com.garranex.mobile.core.api.models.house.HouseDeviceModel
import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.api.models.telemetry.DeviceTelemetry
import com.garranex.mobile.core.network.HouseRequestRouterResponse

interface IGarraNexHouseStatusService {
    /**
     * Only this overload accepts a null house.
     */
    suspend fun refreshHouseTelemetry(house: HouseModel?): Unit

    suspend fun refreshHouseTelemetry(house: HouseModel, telemetry: DeviceTelemetry): Unit

    suspend fun refreshHouseTelemetry(
        house: HouseModel,
        device: HouseDeviceModel,
        devices: List<HouseDeviceModel> = listOf(),
        justCallOnce: Boolean = true,
    ): HouseRequestRouterResponse<List<DeviceTelemetry>>
}
