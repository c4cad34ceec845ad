/*
 * Checks a request to attach a device to a house zone. Field checks run first: device name, house
 * identifier, and a positive heating power for heating device types. If the zone name is set, the
 * house is then fetched to confirm that the zone exists and that the serial number is not already
 * a device there.
 */
package com.garranex.mobile.core.validators.devices

import com.garranex.mobile.R
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.AttachHouseZoneDeviceRequest
import com.garranex.mobile.core.api.models.house.extensions.devices
import com.garranex.mobile.core.api.models.house.extensions.isHeatingDevice
import com.garranex.mobile.core.api.models.house.extensions.toDeviceType
import com.garranex.mobile.core.validators.Validator

class AttachHouseZoneDeviceRequestValidator : Validator<AttachHouseZoneDeviceRequest>()  {

    override suspend fun validateInternal(instance: AttachHouseZoneDeviceRequest, errors: MutableList<Int>) {

        if (instance.deviceName.isEmpty()) {
            errors.add(R.string.validation_error_device_name_empty)
        }

        if (instance.houseIdentifier.isEmpty()) {
            errors.add(R.string.validation_error_house_identifier_empty)
        }
        else {
            // The device type comes from the serial number, and this check runs only when a house
            // identifier is given.
            val deviceType = instance.serialNumber.toDeviceType()

            // Heating devices (Heater, HeaterBuiltIn) need a positive heating power, so both null
            // and 0 fail.
            if (deviceType.isHeatingDevice()
                && (instance.heatingPowerCapabilities == null
                || instance.heatingPowerCapabilities!! <= 0)) {
                errors.add(R.string.validation_error_device_heating_power_empty)
            }
        }

        if (instance.houseZoneName.isEmpty()) {
            errors.add(R.string.validation_error_zone_name_empty)
            // Without a zone name the house lookup is skipped, so only the field errors already
            // collected are reported.
            return
        }

        val model = GarraNexClient
            .houseService
            .getHouse(instance.houseIdentifier)

        // A null result means no house was found for this identifier, so the zone and device
        // checks cannot run.
        if (model == null) {
            errors.add(R.string.validation_error_house_does_not_exists)
        }
        else {
            val zones = model.zones
            if (zones.none { it.name == instance.houseZoneName}) {
                errors.add(R.string.validation_error_zone_not_exists)
            }

            val devices = model.devices
            // A serial number is matched against each existing device's deviceIdentifier, so the
            // same device cannot be attached twice to one house.
            if (devices.any { it.deviceIdentifier == instance.serialNumber}) {
                errors.add(R.string.validation_device_already_exists)
            }
        }
    }

}
