/*
 * Checks a request to update a schedule and adds string-resource ids of error messages to the
 * caller's list. The house and name checks stop at the first failure in their else-if chain. The
 * injected base validator's errors for the changed type and days are then appended whatever those
 * checks found.
 */
package com.garranex.mobile.core.validators.schedules

import com.garranex.mobile.R
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.internal.requests.house.modifications.schedule.ScheduleUpdateRequest
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.validators.Validator
import org.kodein.di.generic.instance

internal class ScheduleUpdateRequestValidator: Validator<ScheduleUpdateRequest>() {
    private val baseValidator: IScheduleBaseValidator by ServiceProvider.fetch.instance()
    override suspend fun validateInternal(instance: ScheduleUpdateRequest, errors: MutableList<Int>) {
        validateHouseAndScheduleExists(instance, errors)
        errors.addAll(
            baseValidator.validate(instance.change.scheduleType, instance.change.days))
    }

    private suspend fun validateHouseAndScheduleExists(
        instance: ScheduleUpdateRequest,
        errorMessages: MutableList<Int>
    ){
        val model = GarraNexClient.houseService.getHouse(instance.houseIdentifier)
        if(instance.houseIdentifier.isEmpty())
            errorMessages.add(R.string.validation_error_house_identifier_empty)
        else if (model == null)
            errorMessages.add(R.string.validation_error_house_does_not_exists)
        else if(instance.name.isEmpty() || instance.change.name.isEmpty())
            errorMessages.add(R.string.validation_error_schedule_name_empty)
        else if (!model.schedules.any { s -> s.name == instance.name }) {
            errorMessages.add(R.string.validation_error_schedule_does_not_exists)
        }
    }
}
