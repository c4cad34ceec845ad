package com.garranex.mobile.core.services.house

import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.api.models.telemetry.DeviceTelemetry
import com.garranex.mobile.core.providers.common.localization.SupportedTemperatureUnit

/**
 * Holds the latest device telemetry per house. reloadUnits receives both the original and the new
 * temperature unit. updateAndNotify and deleteAndNotify change the stored entry and also notify
 * listeners; deleteAndNotify does so to trigger a reload of that device.
 */
interface ITelemetryStoreService {

    /**
     * Get latest telemetries value.
     * @param houseIdentifier Identifier of house to refresh
     */
    suspend fun get(houseIdentifier: String): List<DeviceTelemetry>

    /**
     * Refresh house telemetries.
     * @param house House
     */
    suspend fun refresh(house: HouseModel)

    /**
     * Reload telemetry with new units
     * @param isCurrent Is current house/network pair
     * @param houseIdentifier Identifier of house to refresh
     * @param from Original unit
     * @param to New unit
     */
    suspend fun reloadUnits(
        isCurrent: Boolean,
        houseIdentifier: String,
        from: SupportedTemperatureUnit,
        to: SupportedTemperatureUnit,
    )

    /**
     * Update and notify in-memory stored house telemetries
     * @param house House
     * @param telemetries Telemetries
     */
    suspend fun updateAndNotify(house: HouseModel, telemetries: List<DeviceTelemetry>)

    /**
     * Delete current telemetry of house entry and notify to reload
     * @param house House
     * @param zoneName Name of zone where device resides; null for every zone
     * @param deviceIdentifier Identifier of device to refresh; null for every device
     */
    suspend fun deleteAndNotify(
        house: HouseModel,
        zoneName: String?,
        deviceIdentifier: String?,
    )
}
