/*
 * Declares suspending zone actions on a house, where a zone is identified by its name string.
 */
package com.garranex.mobile.core.services.zones

import android.content.Context
import com.garranex.mobile.core.api.models.house.HouseModel

interface IGarraNexHouseZonesService {
    /**
     * The result is nullable, so callers need a null branch before using the returned house.
     */
    suspend fun setStandBy(context: Context, zoneName: String, standBy: Boolean): HouseModel?
    suspend fun refreshTelemetries(house: HouseModel)
    suspend fun exitManualMode(context: Context, zoneName: String)
}
