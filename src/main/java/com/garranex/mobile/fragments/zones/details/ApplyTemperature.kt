/*
 * Sends a temperature change for one zone to its devices. When the command succeeds, it marks the
 * zone's telemetry as manual mode and shows the new setpoint on the main thread, and any thrown
 * error shows a failure toast instead.
 */
package com.garranex.mobile.fragments.zones.details

import com.garranex.mobile.R
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.client.device.control.handleDeviceCommand
import com.garranex.mobile.core.api.models.device.TemperatureConfiguration
import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.utils.toTemperatureString
import com.garranex.mobile.view.components.common.services.ToastService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ZoneDetailsItemFragment.applyTemperature(
    house: HouseModel, settings: TemperatureSettings, configuration: TemperatureConfiguration,
) {
    try {
        val temperatureService = GarraNexClient.deviceService.control.temperature

        val result = temperatureService.changeTemperature(currentContext, house, settings.zone, configuration)
        // A false result ends the method without a message and leaves the telemetry and the label
        // unchanged.
        val success = result.handleDeviceCommand(currentContext)
        if (success) {
            item.telemetry?.anyDeviceIsManualMode = true
            withContext(Dispatchers.Main) {
                // The label is the formatted temperature followed directly by the provider's unit
                // name.
                vh.zoneDetailsTempSet.text = settings.temperature.toTemperatureString() + temperatureProvider.unitName
            }
        }
    } catch (e: Throwable) {
        withContext(Dispatchers.Main) { ToastService.toast(currentContext, getString(R.string.device_command_send_failure)) }
    }
}
