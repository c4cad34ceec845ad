/*
 * Checks the schedule rules directly: the slot operations of IScheduleManageService, the day
 * checks of IScheduleBaseValidator (both resolved from the app's Kodein container) and
 * ScheduleConverter's week-in-seconds output. Small helpers turn "HH:MM" and "HH:MM-HH:MM" strings
 * into ScheduleTime and ScheduleEntry values. Another helper builds an all-week
 * ScheduleManageModel with the same ranges on every day, and ranges reads one day group back as
 * strings, so each case is strings in and a list of strings out. The service reports a refusal
 * both through its return value and through a toast, so each refused call is wrapped in
 * expectToast.
 */
package com.garranex.mobile.schedules

import com.garranex.mobile.R
import com.garranex.mobile.core.api.internal.requests.device.local.schedule.ScheduleConverter
import com.garranex.mobile.core.api.models.schedule.ScheduleDay
import com.garranex.mobile.core.api.models.schedule.ScheduleDayOfWeek
import com.garranex.mobile.core.api.models.schedule.ScheduleEntry
import com.garranex.mobile.core.api.models.schedule.ScheduleEntryOptions
import com.garranex.mobile.core.api.models.schedule.ScheduleManageModel
import com.garranex.mobile.core.api.models.schedule.ScheduleTime
import com.garranex.mobile.core.api.models.schedule.ScheduleType
import com.garranex.mobile.core.api.models.schedule.createDefaultNewSchedule
import com.garranex.mobile.core.api.models.schedule.Schedule
import com.garranex.mobile.core.api.models.schedule.toManageModel
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.services.schedules.IScheduleManageService
import com.garranex.mobile.core.validators.schedules.IScheduleBaseValidator
import com.garranex.mobile.support.AppTest
import com.garranex.mobile.support.Schedules.expectToast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.kodein.di.direct
import org.kodein.di.generic.instance

/** The slot rules of IScheduleManageService and the day rules of ScheduleBaseValidator, as the app's container gives them. */
class ScheduleRulesTest : AppTest() {
    /**
     * A getter rather than a stored value, so every use resolves the service from the container
     * again.
     */
    private val service get() = ServiceProvider.fetch.direct.instance<IScheduleManageService>()
    /**
     * Also a getter, so every use resolves the validator from the container again.
     */
    private val validator get() = ServiceProvider.fetch.direct.instance<IScheduleBaseValidator>()

    /**
     * Splits "HH:MM" with no range check, so "24:00" becomes ScheduleTime(24, 0); the out-of-day
     * case in slotRules depends on this.
     */
    private fun t(text: String) = text.split(':').let { ScheduleTime(it[0].toInt(), it[1].toInt()) }
    /**
     * Every slot gets ScheduleEntryOptions(true) and, unless told otherwise, temperature 294.15;
     * dayRules overrides the temperature to probe the validator's limits.
     */
    private fun slot(range: String, temperature: Double = 294.15) =
        range.split('-').let { ScheduleEntry(temperature, t(it[0]), t(it[1]), ScheduleEntryOptions(true)) }
    /**
     * Zero-pads to "HH:MM-HH:MM" so results compare as plain strings; group selects
     * model.entries[group], and the first group is the only one in an all-week model.
     */
    private fun ranges(model: ScheduleManageModel, group: Int = 0) =
        model.entries[group].entries.map { "%02d:%02d-%02d:%02d".format(it.from.hours, it.from.minutes, it.to.hours, it.to.minutes) }

    /** An all-week schedule whose days have [ranges]. */
    private fun model(vararg ranges: String) = Schedule("Rules", false,
        ScheduleDayOfWeek.values().flatMap { day -> ranges.map { ScheduleDay(day, slot(it)) } }.toMutableList(), ScheduleType.AllWeek).toManageModel()

    /**
     * Read from the app's resources on each use, so it matches the string the service shows in its
     * toast.
     */
    private val slotError get() = app.getString(R.string.validation_error_slot_end_should_be_greater_than_from)

    /**
     * Each block sets up a fresh model, because manageRangeSlots changes the model it is given.
     */
    @Test
    fun slotRules() {
        // validateSlotRange: the end after the start, within the day; else a toast
        assertTrue(service.validateSlotRange(app, slot("00:00-00:15")))
        // 23:59 is the latest end a day range can have; 23:45-23:59 is accepted even though it is
        // shorter than the 15-minute picker steps.
        assertTrue(service.validateSlotRange(app, slot("23:45-23:59")))
        // A zero-length range counts as an end not after its start.
        expectToast(slotError) { assertFalse(service.validateSlotRange(app, slot("06:00-06:00"))) }
        expectToast(slotError) { assertFalse(service.validateSlotRange(app, slot("08:00-07:45"))) }
        // t("24:00") yields hour 24, which lies past the day and is refused like a reversed range.
        expectToast(slotError) { assertFalse(service.validateSlotRange(app, slot("23:00-24:00"))) }

        // add and remove buttons: up to 6 ranges; adding from the last one only when it is alone; at least one stays
        val five = listOf("00:00-06:00", "06:00-08:00", "08:00-17:00", "17:00-23:00", "23:00-23:59").map { slot(it) }
        // Five ranges and the first selected: adding is allowed, because the selection is not the
        // last range.
        assertTrue(service.showAddNewSlot(five, 0))
        // Index 4 is the last of five, and it is not alone, so no add button.
        assertFalse(service.showAddNewSlot(five, 4))
        // A single range is both first and last, and adding from it is allowed.
        assertTrue(service.showAddNewSlot(five.take(1), 0))
        // Six ranges is the limit, so adding is refused at any index.
        assertFalse(service.showAddNewSlot(five + slot("23:30-23:59"), 1))
        // Index -1 (nothing selected) hides both buttons.
        assertFalse(service.showAddNewSlot(five, -1))
        // Any range of several can be removed.
        assertTrue(service.showRemoveNewSlot(five, 2))
        // The only range of a day cannot be removed.
        assertFalse(service.showRemoveNewSlot(five.take(1), 0))
        assertFalse(service.showRemoveNewSlot(five, -1))

        // each model has its own ranges: building a second one leaves the first as it was
        val first = model("00:00-06:00", "06:00-23:59")
        // Built only to check that building a model shares no list with earlier ones.
        model("00:00-23:59")
        assertEquals(listOf("00:00-06:00", "06:00-23:59"), ranges(first))

        // addSlot: ranges inside the new one go, one it overlaps starts at its end
        var model = service.addSlot(model(*five.map { "%02d:%02d-%02d:%02d".format(it.from.hours, it.from.minutes, it.to.hours, it.to.minutes) }.toTypedArray()), 0, 1, slot("06:00-18:00"))
        // The result is still five ranges covering 00:00-23:59 without gaps.
        assertEquals(listOf("00:00-06:00", "06:00-18:00", "18:00-23:00", "23:00-23:59"), ranges(model))

        // removeSlot: the first gives its time to the next, others to the one before; the last one stays
        assertEquals(listOf("00:00-18:00", "18:00-23:00", "23:00-23:59"), ranges(service.removeSlot(model, 0, 0)))
        // Reassigns model, so the next lines work on a fresh three-range day.
        model = model("00:00-06:00", "06:00-08:00", "08:00-23:59")
        // Removing index 2 (08:00-23:59), which is not the first, stretches the range before it to
        // 23:59.
        assertEquals(listOf("00:00-06:00", "06:00-23:59"), ranges(service.removeSlot(model, 0, 2)))
        // The only range is kept, so removal leaves 00:00-23:59.
        assertEquals(listOf("00:00-23:59"), ranges(service.removeSlot(model("00:00-23:59"), 0, 0)))

        // manageRangeSlots: a changed end moves the next start, swallows ranges it covers, and a gap at the day's end is filled
        // (the range screens change the range in place and pass a copy of what it was)
        model = model("00:00-06:00", "06:00-08:00", "08:00-17:00", "17:00-23:59")
        // Mirrors the range screens: the edited range replaces the one in the model, and the old
        // values go in separately as slot("00:00-06:00").
        var changed = model.entries[0].entries[0].copy(to = t("09:00"))
        model.entries[0].entries[0] = changed
        // Returns the model and whether the change was accepted. 00:00-09:00 covers all of
        // 06:00-08:00, which is dropped, and 08:00-17:00 now starts at 09:00.
        var (result, ok) = service.manageRangeSlots(app, model, 0, 0, slot("00:00-06:00"), changed)
        assertTrue(ok)
        assertEquals(listOf("00:00-09:00", "09:00-17:00", "17:00-23:59"), ranges(result))
        // A two-range day, to shorten the last range.
        model = model("00:00-06:00", "06:00-23:59")
        changed = model.entries[0].entries[1].copy(to = t("22:00"))
        model.entries[0].entries[1] = changed
        // Ending the last range at 22:00 leaves 22:00-23:59 uncovered, so a new range is added
        // there; it is a third range, well under the limit of six.
        result = service.manageRangeSlots(app, model, 0, 1, slot("06:00-23:59"), changed).first
        assertEquals(listOf("00:00-06:00", "06:00-22:00", "22:00-23:59"), ranges(result))

        // an end moved onto the next range's start leaves that range and the later ones as they were
        model = model("00:00-06:00", "06:00-08:00", "08:00-17:00", "17:00-23:59")
        changed = model.entries[0].entries[0].copy(to = t("08:00"))
        model.entries[0].entries[0] = changed
        // 00:00-08:00 swallows 06:00-08:00, and 08:00-17:00 already starts at the new end, so it
        // stays as it was.
        result = service.manageRangeSlots(app, model, 0, 0, slot("00:00-06:00"), changed).first
        assertEquals(listOf("00:00-08:00", "08:00-17:00", "17:00-23:59"), ranges(result))

        // manageRangeSlots refuses an end not after the start, and six ranges not reaching the day's end, putting the range back
        model = model("00:00-06:00", "06:00-23:59")
        // 05:00 is before this range's 06:00 start.
        changed = model.entries[0].entries[1].copy(to = t("05:00"))
        model.entries[0].entries[1] = changed
        // The pair is taken apart inside the lambda because expectToast runs the call. result
        // keeps the model, now with the old 06:00-23:59 restored from the passed copy.
        expectToast(slotError) { ok = service.manageRangeSlots(app, model, 0, 1, slot("06:00-23:59"), changed).also { result = it.first }.second }
        assertFalse(ok)
        assertEquals(listOf("00:00-06:00", "06:00-23:59"), ranges(result))
        // Six ranges, the most a day may hold.
        model = model("00:00-04:00", "04:00-08:00", "08:00-12:00", "12:00-16:00", "16:00-20:00", "20:00-23:59")
        // Ending the last range at 23:30 would need a seventh range for 23:30-23:59, which the
        // limit forbids.
        changed = model.entries[0].entries[5].copy(to = t("23:30"))
        model.entries[0].entries[5] = changed
        expectToast(app.getString(R.string.validation_error_schedule_day_limit_reached)) {
            ok = service.manageRangeSlots(app, model, 0, 5, slot("20:00-23:59"), changed).also { result = it.first }.second
        }
        assertFalse(ok)
        // On refusal the last range is put back to its old end.
        assertEquals("20:00-23:59", ranges(result).last())
    }

    /**
     * The output is a flat list of pairs: a second of the week in UTC, counted from Monday 00:00,
     * followed by the temperature times 100 (294.15 becomes 29415). Each range adds only its
     * start.
     */
    @Test
    fun heatersGetTheWeekInUtcSecondsWithinOneWeek() {
        // The logger is only passed on to ScheduleConverter.convert.
        val logger = ServiceProvider.getLogger(ScheduleRulesTest::class)
        // Sunday 23:00 an hour behind UTC is the week's end, which is its start: 0 s
        assertEquals(listOf(0L, 29415L, 3600L, 29415L),
            ScheduleConverter.convert(logger, listOf(ScheduleDay(ScheduleDayOfWeek.Sunday, slot("23:00-23:59", 294.15)), ScheduleDay(ScheduleDayOfWeek.Monday, slot("00:00-23:00", 294.15))), "Etc/GMT+1"))
        // Monday 00:30 an hour ahead of UTC is Sunday 23:30 UTC
        assertEquals(listOf(604800L - 1800L, 29415L), ScheduleConverter.convert(logger, listOf(ScheduleDay(ScheduleDayOfWeek.Monday, slot("00:30-23:59", 294.15))), "Etc/GMT-1"))
    }

    /**
     * errors drops repeats, so an error that occurs on all seven days appears once, in first-seen
     * order.
     */
    @Test
    fun dayRules() {
        // Repeats the same ranges on each of days, which defaults to all seven weekdays.
        fun week(vararg ranges: String, temperature: Double = 294.15, days: List<ScheduleDayOfWeek> = ScheduleDayOfWeek.values().toList()) =
            days.flatMap { day -> ranges.map { ScheduleDay(day, slot(it, temperature)) } }
        // distinct keeps the first occurrence of each error, so assertions on two errors also
        // check their order.
        fun errors(days: List<ScheduleDay>, type: ScheduleType = ScheduleType.AllWeek) = validator.validate(type, days).distinct()

        // The schedule the app creates by default passes every check.
        assertEquals(emptyList<Int>(), errors(createDefaultNewSchedule()))
        // SeparateDays with one full range on every day passes as well.
        assertEquals(emptyList<Int>(), errors(week("00:00-23:59"), ScheduleType.SeparateDays))
        // No days at all gives only the empty error, not the whole-week one.
        assertEquals(listOf(R.string.validation_error_schedule_days_empty), errors(emptyList()))
        // Dropping the first enum constant leaves six weekdays, so the week is incomplete.
        assertEquals(listOf(R.string.validation_error_schedule_not_whole_week_defined), errors(week("00:00-23:59", days = ScheduleDayOfWeek.values().drop(1))))
        // A day must start at 00:00.
        assertEquals(listOf(R.string.validation_error_schedule_day_start), errors(week("01:00-23:59")))
        // A day must end at 23:59.
        assertEquals(listOf(R.string.validation_error_schedule_day_end), errors(week("00:00-23:00")))
        // A gap (06:00-07:00 uncovered) is reported as missing time.
        assertEquals(listOf(R.string.validation_error_schedule_missing_time), errors(week("00:00-06:00", "07:00-23:59")))
        // An overlap (06:00-08:00 covered twice) is also reported as missing time, not as its own
        // error.
        assertEquals(listOf(R.string.validation_error_schedule_missing_time), errors(week("00:00-08:00", "06:00-23:59")))
        // A zero-length range that leaves no gap gives only the slot error.
        assertEquals(listOf(R.string.validation_error_slot_end_should_be_greater_than_from), errors(week("00:00-06:00", "06:00-06:00", "06:00-23:59")))
        // 06:00-05:00 is reversed and also leaves the ranges out of line, so both errors appear,
        // slot error first.
        assertEquals(listOf(R.string.validation_error_slot_end_should_be_greater_than_from, R.string.validation_error_schedule_missing_time),
            errors(week("00:00-06:00", "06:00-05:00", "06:00-23:59")))
        // 233.0 is outside the allowed temperatures.
        assertEquals(listOf(R.string.validation_error_temp_out_of_range), errors(week("00:00-23:59", temperature = 233.0)))
        // 359.15 is inside them.
        assertEquals(emptyList<Int>(), errors(week("00:00-23:59", temperature = 359.15)))
        // Seven ranges with no gap break only the limit of six ranges per day.
        assertEquals(listOf(R.string.validation_error_schedule_day_limit_reached),
            errors(week("00:00-04:00", "04:00-08:00", "08:00-12:00", "12:00-16:00", "16:00-18:00", "18:00-20:00", "20:00-23:59")))
    }
}
