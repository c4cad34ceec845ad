/*
 * Copies seven settings from the request onto the model's configuration object in place and
 * returns the same model, so the change shows through every reference to it. The working mode,
 * smart localization, holiday mode and four notification flags are each overwritten with whatever
 * the request holds.
 */
package com.garranex.mobile.core.api.client.house

import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.UpdateHouseConfigurationRequest
import com.garranex.mobile.core.api.models.house.HouseModel

internal class UpdateHouseConfigurationCallback(
    private val request: UpdateHouseConfigurationRequest,
) : (HouseModel) -> HouseModel {
    override fun invoke(it: HouseModel): HouseModel {
        it.configuration.workingMode = request.workingMode
        it.configuration.smartLocalization = request.smartLocalization
        it.configuration.holidayMode = request.holidayMode
        it.configuration.notifyAboutLowBatteryState = request.notifyAboutLowBatteryState
        it.configuration.notifyAboutOpenWindow = request.notifyAboutOpenWindow
        it.configuration.notifyAboutMissingTemperatureSensor = request.notifyAboutMissingTemperatureSensor
        it.configuration.notifyAboutScheduleStart = request.notifyAboutScheduleStart
        return it
    }
}
