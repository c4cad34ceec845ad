/*
 * Checks a new house request in order and stops at the first failure. It needs a name, a name
 * length in range and a time zone, and the name must not clash, ignoring case, with an existing
 * house.
 */
package com.garranex.mobile.core.validators.houses

import com.garranex.mobile.R
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.CreateHouseRequest
import com.garranex.mobile.core.validators.Validator

class CreateHouseRequestValidator : Validator<CreateHouseRequest>() {

    override suspend fun validateInternal(instance: CreateHouseRequest, errors: MutableList<Int>) {
        val houseName = instance.name

        if (houseName.isEmpty()) {
            errors.add(R.string.validation_error_house_name_empty)
            return
        }

        // The bounds are inclusive: 3 and 30 characters pass, while 2 or 31 fail.
        if (houseName.length < 3
            || houseName.length > 30) {
                errors.add(R.string.validation_name_length)
                return
        }

        val timezone = instance.timeZone

        if (timezone.isEmpty()) {
            errors.add(R.string.create_house_timezone_missing)
            return
        }

        val houseService = GarraNexClient.houseService

        val houses = houseService.getAllHouses()

        for (house in houses) {
            // Unlike zone names, house names clash regardless of case, so "Home" matches "home".
            // The break keeps a single error.
            if (house.name.equals(other = houseName, ignoreCase = true)) {
                errors.add(R.string.validation_error_house_already_exists)
                break
            }
        }
    }
}
