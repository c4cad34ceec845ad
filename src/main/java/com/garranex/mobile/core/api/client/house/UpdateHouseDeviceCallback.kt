/*
 * Renames and sets heating power on every device, in every zone, whose identifier matches the
 * request serial number ignoring case. It mutates the model and returns the same instance.
 */
package com.garranex.mobile.core.api.client.house

import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.UpdateHouseZoneDeviceRequest
import com.garranex.mobile.core.api.models.house.HouseModel

internal class UpdateHouseDeviceCallback(
    private val request: UpdateHouseZoneDeviceRequest,
) : (HouseModel) -> HouseModel {
    override fun invoke(it: HouseModel): HouseModel {
        it.zones.forEach { zone ->
            val device = zone.devices.firstOrNull { d ->
                d.deviceIdentifier.equals(request.serialNumber, ignoreCase = true)
            }
            if (device != null) {
                // Removing and then re-adding the device moves it to the end of its zone's device
                // list.
                zone.devices.remove(device)

                device.name = request.change.deviceName

                val heatingPower = request.change.heatingPowerCapabilities
                if (heatingPower != null) {
                    // Truncates the value to a whole number, e.g. 1500.7 becomes 1500.0; null
                    // clears the value.
                    device.heatingPowerCapabilities = heatingPower.toInt().toDouble()
                } else {
                    device.heatingPowerCapabilities = null
                }

                zone.devices.add(device)
            }
        }
        return it
    }
}
