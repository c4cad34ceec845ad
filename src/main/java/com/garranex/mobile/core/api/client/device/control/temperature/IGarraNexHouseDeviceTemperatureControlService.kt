/*
 * Declares suspending operations that change a house zone's temperature and a device's heating
 * coefficient, each returning a DispatchResult.
 */
package com.garranex.mobile.core.api.client.device.control.temperature

import android.content.Context

import com.garranex.mobile.core.api.client.device.control.DispatchResult
import com.garranex.mobile.core.api.models.device.TemperatureConfiguration
import com.garranex.mobile.core.api.models.house.HouseDeviceModel
import com.garranex.mobile.core.api.models.house.HouseModel

interface IGarraNexHouseDeviceTemperatureControlService {

    /**
     * The zone is a plain string passed alongside the house, and secondsTimeout defaults to null
     * so callers may omit it.
     */
    suspend fun changeTemperature(context: Context, house: HouseModel, zone: String, configuration: TemperatureConfiguration, secondsTimeout: Int? = null): DispatchResult

    suspend fun changeHeatingCoefficient(device: HouseDeviceModel, coefficient: Double, secondsTimeout: Int? = null): DispatchResult
}
