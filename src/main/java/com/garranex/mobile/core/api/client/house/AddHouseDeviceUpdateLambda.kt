/*
 * Moves a device into a named zone by editing the house model in place and returning the same
 * instance. In every zone, a device whose identifier matches the request's serial number, ignoring
 * case, is removed first. The zone whose name matches the target then receives a fresh device
 * entry built from the request and the given MAC.
 */
package com.garranex.mobile.core.api.client.house

import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.AttachHouseZoneDeviceRequest
import com.garranex.mobile.core.api.models.house.DeviceTypes
import com.garranex.mobile.core.api.models.house.HouseDeviceModel
import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.api.models.house.extensions.toDeviceType

internal class AddHouseDeviceUpdateLambda(private val request: AttachHouseZoneDeviceRequest, private val deviceMac: String) : (HouseModel) -> HouseModel {
    override fun invoke(house: HouseModel): HouseModel {
        val zones = house.zones
        for (zone in zones) {
            // Drop the device from whichever zone held it before re-adding it to the target zone
            val existingDevice = zone.devices.find { it.deviceIdentifier.equals(request.serialNumber, true) }
            existingDevice?.let {
                zone.devices.remove(it)
            }
            // If no zone name matches, the device ends up removed everywhere and added nowhere;
            // each zone matching ignoring case gets its own entry.
            if (zone.name.equals(request.houseZoneName, true)) {
                val type = request.serialNumber.toDeviceType()
                // The sensor flag is derived from the type guessed from the serial number, and a
                // null heating power stays null rather than becoming 0.0.
                zone.devices.add(HouseDeviceModel(
                        request.serialNumber,
                        request.deviceName,
                        deviceMac,
                        request.heatingPowerCapabilities?.toDouble(),
                        (type == DeviceTypes.TemperatureSensor),
                        type,
                        null
                ))
            }
        }
        return house
    }
}
