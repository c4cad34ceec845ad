/*
 * Checks a request to create a schedule and adds string-resource ids of error messages to the
 * caller's list. House and name checks form an else-if chain, so at most one of those errors is
 * added. The injected base validator's errors for the schedule type and days are then always
 * appended.
 */
package com.garranex.mobile.core.validators.schedules

import com.garranex.mobile.R
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.internal.requests.house.modifications.schedule.ScheduleCreateRequest
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.validators.Validator
import org.kodein.di.generic.instance

internal class ScheduleCreateRequestValidator: Validator<ScheduleCreateRequest>(){
    private val baseValidator : IScheduleBaseValidator by ServiceProvider.fetch.instance()

    override suspend fun validateInternal(instance: ScheduleCreateRequest, errors: MutableList<Int>) {
        validateHouseExistsAndScheduleNot(instance, errors)
        errors.addAll(
            baseValidator.validate(instance.scheduleType, instance.days))
    }

    private suspend fun validateHouseExistsAndScheduleNot(
        instance: ScheduleCreateRequest,
        errorMessages: MutableList<Int>)
    {
        val model = GarraNexClient.houseService.getHouse(instance.houseIdentifier)
        // The house is fetched before this check, but an empty identifier still reports its own
        // error because it is tested first.
        if (instance.houseIdentifier.isEmpty()) {
            errorMessages.add(R.string.validation_error_house_identifier_empty)
        } else if (model == null) {
            errorMessages.add(R.string.validation_error_house_does_not_exists)
        } else if(instance.name.isEmpty()) {
            errorMessages.add(R.string.validation_error_schedule_name_empty)
        } else if (model.schedules.any { s -> s.name == instance.name }) {
            errorMessages.add(R.string.validation_error_schedule_already_exists)
        }
    }
}
