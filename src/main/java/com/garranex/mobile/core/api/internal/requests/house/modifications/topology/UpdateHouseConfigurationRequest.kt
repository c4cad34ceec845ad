/*
 * Builds the request that updates a house's configuration: the working mode, the smart
 * localization and holiday switches, four notification flags and the location range in meters.
 * Each construction passes DateTime.utcNow and the UpdateHouseConfiguration type to the base
 * class, so every instance is stamped when it is created. fromModel fills the request from a
 * configuration model and a separate house identifier.
 */
package com.garranex.mobile.core.api.internal.requests.house.modifications.topology

import com.garranex.mobile.core.api.internal.requests.house.base.HouseModificationInnerRequest
import com.garranex.mobile.core.api.models.house.HouseModificationRequestType
import com.garranex.mobile.core.api.models.house.configuration.HouseConfigurationModel
import com.garranex.mobile.core.api.models.house.configuration.WorkingMode
import com.garranex.mobile.core.providers.extensions.DateTime
import kotlinx.serialization.Serializable

/**
 * The kotlinx serialization plugin generates a serializer from these constructor properties.
 */
@Serializable
data class UpdateHouseConfigurationRequest(
    var houseIdentifier: String,
    var workingMode: WorkingMode,
    var smartLocalization: Boolean,
    var holidayMode: Boolean,
    var notifyAboutLowBatteryState: Boolean,
    var notifyAboutOpenWindow: Boolean,
    var notifyAboutMissingTemperatureSensor: Boolean,
    var notifyAboutScheduleStart: Boolean,
    var locationHouseRangeInMeters: Double,
) : HouseModificationInnerRequest(
    DateTime.utcNow,
    HouseModificationRequestType.UpdateHouseConfiguration
) {

    /**
     * Because the companion is named Init, callers can reach the factory as either
     * UpdateHouseConfigurationRequest.fromModel or UpdateHouseConfigurationRequest.Init.fromModel.
     */
    companion object Init {

        /**
         * Copies each model field one-to-one. The constructor parameters have no defaults, so a
         * new parameter must also be set here or this call will not compile.
         */
        fun fromModel(houseIdentifier: String, model: HouseConfigurationModel): UpdateHouseConfigurationRequest =
            UpdateHouseConfigurationRequest(
                houseIdentifier = houseIdentifier,
                workingMode = model.workingMode,
                smartLocalization = model.smartLocalization,
                holidayMode = model.holidayMode,
                notifyAboutLowBatteryState = model.notifyAboutLowBatteryState,
                notifyAboutOpenWindow = model.notifyAboutOpenWindow,
                notifyAboutMissingTemperatureSensor = model.notifyAboutMissingTemperatureSensor,
                notifyAboutScheduleStart = model.notifyAboutScheduleStart,
                locationHouseRangeInMeters = model.locationHouseRangeInMeters,
            )
    }
}
