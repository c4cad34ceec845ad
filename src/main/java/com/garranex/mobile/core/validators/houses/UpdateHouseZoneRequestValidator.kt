/*
 * Checks an UpdateHouseZoneRequest against the stored house and appends string resource ids to the
 * errors list. An empty house identifier stops validation at once. Otherwise the house is fetched
 * through GarraNexClient.houseService. The change's icon, name and three optional temperatures are
 * checked only when the house exists and has a zone with the requested name.
 */
package com.garranex.mobile.core.validators.houses

import com.garranex.mobile.core.api.models.telemetry.TelemetryConstants
import com.garranex.mobile.R
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.UpdateHouseZoneRequest
import com.garranex.mobile.core.validators.Validator

class UpdateHouseZoneRequestValidator : Validator<UpdateHouseZoneRequest>() {
    override suspend fun validateInternal(instance: UpdateHouseZoneRequest, errors: MutableList<Int>) {

        if (instance.houseIdentifier.isEmpty()) {
            errors += R.string.validation_error_house_identifier_empty
            return
        }

        val houseService = GarraNexClient.houseService

        val house = houseService.getHouse(instance.houseIdentifier)
        if (house == null) {
            errors += R.string.validation_error_house_does_not_exists
        } else {
            // An empty zone name adds the same error as a name that matches no zone.
            if (instance.houseZoneName.isEmpty() || house.zones.none { x -> x.name == instance.houseZoneName }) {
                errors += R.string.validation_error_zone_not_exists
            } else {
                if (instance.change.houseZoneIcon.isEmpty()) {
                    errors += R.string.validation_error_zone_icon_empty
                }
                // Each temperature is checked separately, so up to three out-of-range errors can
                // be added.
                this.validateTemperatureRange(instance.change.setTemperature, errors)
                this.validateTemperatureRange(instance.change.smartLocalizationTemperature, errors)
                this.validateTemperatureRange(instance.change.holidayModeTemperature, errors)
                if (instance.change.houseZoneName.isEmpty()){
                    errors += R.string.validation_error_zone_name_empty
                }
            }
        }
    }

    /**
     * A null temperature is skipped. Both bounds are exclusive, so a value equal to temperatureMin
     * or temperatureMax is rejected.
     */
    private fun validateTemperatureRange(temperature: Double?, errors: MutableList<Int>) {
        if (temperature != null)
            if (temperature <= TelemetryConstants.temperatureMin || temperature >= TelemetryConstants.temperatureMax)
                errors += R.string.validation_error_temp_out_of_range
    }
}
