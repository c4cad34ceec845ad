package com.garranex.mobile.core.validators.schedules

import com.garranex.mobile.core.api.models.telemetry.TelemetryConstants
import com.garranex.mobile.R
import com.garranex.mobile.core.api.models.schedule.ScheduleDay
import com.garranex.mobile.core.api.models.schedule.ScheduleDayOfWeek
import com.garranex.mobile.core.api.models.schedule.ScheduleEntry
import com.garranex.mobile.core.api.models.schedule.ScheduleTime
import com.garranex.mobile.core.api.models.schedule.ScheduleType
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.localization.SupportedTimeFormat
import com.garranex.mobile.core.providers.extensions.IDateTimeService

import org.kodein.di.Instance
import org.kodein.di.TT
import org.kodein.di.TypeReference

/**
 * Collects every failing check instead of stopping at the first, so one call can return several
 * ids, with the same id repeated per slot.
 */
class ScheduleBaseValidator : IScheduleBaseValidator  {

    companion object Settings {
        /**
         * Max slots per day supported for schedule
         */
        const val MaxDaySlotCount = 6
    }

    /**
     * Resolved from the container on first access. It is only read to choose between 24-hour and
     * 12-hour error wording.
     */
    private val timeService: IDateTimeService by ServiceProvider.fetch.Instance(TT(object : TypeReference<IDateTimeService>() {}), null)

    override fun validate(scheduleType: ScheduleType, days: List<ScheduleDay>): List<Int> {

        val errorMessages = mutableListOf<Int>()

        validateScheduleType(scheduleType, errorMessages)
        validateScheduleDays(days, errorMessages)
        // Runs even when week coverage fails, so a slot-limit error can appear alongside a
        // missing-day error.
        validateDayLimits(days, errorMessages)

        return errorMessages
    }

    /**
     * Validate schedule type
     * @param scheduleType schedule type instance
     * @param errorMessages list of errors assigned to schedule type
     */
    private fun validateScheduleType(scheduleType: ScheduleType, errorMessages: MutableList<Int>){
        if (!ScheduleType.values().any { x -> x == scheduleType}){
            errorMessages += R.string.validation_error_unrecognized_schedule_type
        }
    }

    /**
     * Validate schedule days defined for schedule type
     * @param days schedule defined for given day type
     * @param errorMessages list of errors assigned to schedule days
     */
    private fun validateScheduleDays(days: List<ScheduleDay>, errorMessages: MutableList<Int>){
        if (days.isNotEmpty()){
            validateDays(days, errorMessages)
        } else {
            errorMessages += R.string.validation_error_schedule_days_empty
        }
    }

    /**
     * Validate days defined for schedule day of week
     * @param days list of days defined
     * @param errorMessages list of errors assigned to defined days
     */
    private fun validateDays(days: List<ScheduleDay>, errorMessages: MutableList<Int>){
        // check if every day of the week is defined
        if (ScheduleDayOfWeek.values().all { d -> days.any { v -> v.day == d } }){
            // Groups entries by day, so each day's slots are checked together whatever their order
            // in the list.
            for(day in days.groupBy { v -> v.day }){
                checkDay(day, errorMessages)
            }
        } else {
            errorMessages += R.string.validation_error_schedule_not_whole_week_defined
        }
    }

    /**
     * Validate limits for days slots
     * @param days list of defined days
     * @param errorMessages errors assigned to the list
     */
    private fun validateDayLimits(days: List<ScheduleDay>, errorMessages: MutableList<Int>){
        for(day in days.groupBy { v -> v.day }){

            // Reports at most once, because the loop returns at the first day with more than six
            // entries.
            if (day.value.size > MaxDaySlotCount){
                errorMessages += R.string.validation_error_schedule_day_limit_reached
                return
            }
        }
    }

    /**
     * Check single day and slots defined for this day
     * @param day pair of day of week where defines day slot
     * @param errorsMessages error messages
     */
    private fun checkDay(day: Map.Entry<ScheduleDayOfWeek, List<ScheduleDay>>,
                         errorsMessages: MutableList<Int>)
    {
        // get daySlots
        val daySlots = day.value.map { x -> x.entry }

        if (daySlots.isNotEmpty()){

            // check time range and temperature of each slot
            for(slot in daySlots) {
                this.checkDaySlot(slot, errorsMessages)
                this.checkDaySlotTemperature(slot, errorsMessages)
            }
            this.checkDaySlots(daySlots, errorsMessages)
        } else errorsMessages += R.string.validation_error_schedule_day_without_slot
    }

    /**
     * Check defined time slot for current day
     * @param slot time slot
     * @param errorsMessages error messages
     */
    private fun checkDaySlot(slot: ScheduleEntry, errorsMessages: MutableList<Int>){

        // Both checks run independently, so one slot can yield both an out-of-range error and an
        // ordering error.
        if (!slot.from.isValid() || !slot.to.isValid()){

            val message = if (this.timeService.getCurrentUnit() == SupportedTimeFormat.T24)
                R.string.validation_error_slot_time_out_of_range
            else
                R.string.validation_error_slot_time_out_of_range_12

            errorsMessages += message
        }

        // Equal from and to is rejected too, so every slot must cover a positive span.
        if (slot.from.toSpan() >= slot.to.toSpan()) {
            errorsMessages += R.string.validation_error_slot_end_should_be_greater_than_from
        }
    }

    /**
     * Check temperature defined for current slot
     * @param slot slot with expected temperature
     */
    private fun checkDaySlotTemperature(slot: ScheduleEntry, errorMessages: MutableList<Int>){

        // Bounds are inclusive here, so temperatureMin and temperatureMax themselves pass.
        if (slot.temperature < TelemetryConstants.temperatureMin || slot.temperature > TelemetryConstants.temperatureMax){
            errorMessages += R.string.validation_error_temp_out_of_range
        }
    }

    /**
     * Check if day slots are strictly related - do not allowed to have gaps or half-defined schedules
     * @param slots defined schedule slots
     * @param errorsMessages error messages
     */
    private fun checkDaySlots(slots: List<ScheduleEntry>, errorsMessages: MutableList<Int>) {

        var index = 0

        // Sorting by start makes input order irrelevant. Together the three checks require the
        // slots to tile the day from ScheduleTime min to max, with each start equal to the
        // previous end. Gaps and overlaps both fail that match.
        for (instance in slots.sortedBy { o -> o.from.toSpan() }){

            // [0] check if first slot starts at the beginning of the day
            if (index == 0 && instance.from.toSpan() != ScheduleTime.Constants.min.toSpan()){

                // message depends on current time format
                if (this.timeService.getCurrentUnit() == SupportedTimeFormat.T24){
                    errorsMessages += R.string.validation_error_schedule_day_start
                } else {
                    errorsMessages += R.string.validation_error_schedule_day_start_12
                }
            }

            // [1] do not allow to have time gap between slots
            if (index > 0){

                // get previous slot from list of ordered entries
                val previousSlot = slots
                    .sortedBy { o -> o.from.toSpan() }[index - 1]

                // when current from slot does not match to previous to slot
                if (instance.from.toSpan() != previousSlot.to.toSpan()){
                    errorsMessages += R.string.validation_error_schedule_missing_time
                }
            }

            // [2] check if last slot ends at the end of the day
            if (index == slots.size - 1 && instance.to.toSpan() != ScheduleTime.Constants.max.toSpan()){

                // message depends on current time format
                if (this.timeService.getCurrentUnit() == SupportedTimeFormat.T24){
                    errorsMessages += R.string.validation_error_schedule_day_end
                } else {
                    errorsMessages += R.string.validation_error_schedule_day_end_12
                }
            }

            index += 1
        }
    }
}
