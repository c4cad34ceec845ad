/*
 * Checks a request to add a zone to a house. Zone name, icon and house identifier must be
 * non-empty, and the named house must exist and must not already have a zone of that name.
 */
package com.garranex.mobile.core.validators.houses

import com.garranex.mobile.R
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.AttachHouseZoneRequest
import com.garranex.mobile.core.validators.Validator

class AttachHouseZoneRequestValidator : Validator<AttachHouseZoneRequest>()  {

    override suspend fun validateInternal(instance: AttachHouseZoneRequest, errors: MutableList<Int>) {
        if (instance.houseZoneName.isEmpty()) {
            errors.add(R.string.validation_error_zone_name_empty)
        }

        if (instance.houseZoneIcon.isEmpty()) {
            errors.add(R.string.validation_error_zone_icon_empty)
        }

        if (instance.houseIdentifier.isEmpty()) {
            errors.add(R.string.validation_error_house_identifier_empty)
            // Name and icon errors are already in the list, so an empty identifier can be reported
            // alongside them before the lookup is skipped.
            return
        }

        val model = GarraNexClient
                    .houseService
                    .getHouse(instance.houseIdentifier)

        if (model == null) {
            errors.add(R.string.validation_error_house_does_not_exists)
        }
        else {
            val zones = model.zones
            // The == comparison is case-sensitive, so "Kitchen" does not clash with "kitchen".
            if (zones.any { it.name == instance.houseZoneName}) {
                errors.add(R.string.validation_error_zone_already_exists)
            }
        }
    }

}
