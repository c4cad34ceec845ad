/*
 * Declares the suspending contract for controlling a house device: most calls send one command and
 * return a DispatchResult, while tryUpdate and hasPendingCommands answer with a Boolean.
 */
package com.garranex.mobile.core.api.client.device.control.common

import com.github.kittinunf.fuel.core.FuelError
import com.garranex.mobile.core.api.client.device.control.DispatchResult
import com.garranex.mobile.core.api.models.house.HouseDeviceModel
import com.garranex.mobile.core.api.models.house.HouseModel

interface IGarraNexHouseDeviceCommonControlService {
    /**
     * Only tryUpdate declares FuelError; Kotlin does not force callers to catch it, so they must
     * handle it themselves.
     */
    @Throws(FuelError::class)
    suspend fun tryUpdate(device: HouseDeviceModel): Boolean
    suspend fun hasPendingCommands(device: HouseDeviceModel): Boolean
    /**
     * Defaults live here because Kotlin forbids overriding functions from redeclaring them;
     * passing null explicitly skips the 3600 and 30 defaults.
     */
    suspend fun powerCapabilities(
        house: HouseModel,
        device: HouseDeviceModel,
        zoneName: String,
        value: Int,
        durationSeconds: Int? = 3600,
        secondsTimeout: Int? = 30
    ): DispatchResult

    /**
     * Takes the same parameters and defaults as powerCapabilities, so callers can switch between
     * them by name alone.
     */
    suspend fun powerCapabilitiesLocally(
        house: HouseModel,
        device: HouseDeviceModel,
        zoneName: String,
        value: Int,
        durationSeconds: Int? = 3600,
        secondsTimeout: Int? = 30
    ): DispatchResult

    suspend fun standby(
        device: HouseDeviceModel, set: Boolean,
        secondsTimeout: Int? = 30
    ): DispatchResult

    suspend fun calibrate(
        device: HouseDeviceModel, set: Boolean,
        secondsTimeout: Int? = 30
    ): DispatchResult

    suspend fun parentalControl(
        device: HouseDeviceModel, set: Boolean,
        secondsTimeout: Int? = 30
    ): DispatchResult

    /**
     * Unlike the other on/off commands, dryer also takes a duration, defaulting to 3600.
     */
    suspend fun dryer(
        device: HouseDeviceModel, set: Boolean,
        durationSeconds: Int? = 3600,
        secondsTimeout: Int? = 30
    ): DispatchResult

    suspend fun exitManualMode(device: HouseDeviceModel, secondsTimeout: Int? = 30): DispatchResult
}
