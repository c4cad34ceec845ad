/*
 * Drives the app's schedule screens end to end under Robolectric, from logging in through the
 * schedules tab, the edit screen, the range editor and the zone schedule settings, and checks each
 * result both on screen and in the cloud house records kept by the test harness. Each test creates
 * its own account and house, logs in, then walks the UI with helpers that click views and wait for
 * fragments, dialogs or toasts. Most steps are asynchronous, so every check that follows a click
 * polls with waitUntil rather than asserting at once. The private helpers chain in a fixed order:
 * openEdit needs the schedules tab showing, openRanges needs the edit screen, and page needs the
 * range editor.
 */
package com.garranex.mobile.schedules

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import com.garranex.mobile.MainActivity
import com.garranex.mobile.SetTimeFormatActivity
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.localization.SupportedTimeFormat
import com.garranex.mobile.core.providers.extensions.IDateTimeService
import com.garranex.mobile.fragments.schedules.edit.entry.ScheduleEntryFragment
import com.garranex.mobile.fragments.schedules.edit.entry.ScheduleNewEntryFragment
import com.garranex.mobile.fragments.schedules.edit.entry.ScheduleTimeEditDialog12
import com.garranex.mobile.support.Schedules.editedRanges
import com.garranex.mobile.support.Schedules.expectToast
import com.garranex.mobile.support.Schedules.setTime
import com.garranex.mobile.support.Schedules.settle
import kotlinx.serialization.json.JsonElement
import org.kodein.di.direct
import org.kodein.di.generic.instance
import org.robolectric.Shadows.shadowOf
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.NumberPicker
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.garranex.mobile.R
import com.garranex.mobile.fragments.PromptDialogFragment
import com.garranex.mobile.fragments.SetTemperatureDialog
import com.garranex.mobile.fragments.schedules.ScheduleDialogFragment
import com.garranex.mobile.fragments.schedules.ScheduleFragment
import com.garranex.mobile.fragments.schedules.ZoneScheduleSettingsFragment
import com.garranex.mobile.fragments.schedules.edit.ScheduleEditFragment
import com.garranex.mobile.fragments.schedules.edit.ScheduleEditNameDialog
import com.garranex.mobile.fragments.schedules.edit.ScheduleEditTypeDialog
import com.garranex.mobile.fragments.schedules.edit.entry.ScheduleRangeEditFragment
import com.garranex.mobile.fragments.schedules.edit.entry.ScheduleTimeEditDialog
import com.garranex.mobile.support.AppTest
import com.garranex.mobile.support.Schedules.ZONE
import com.garranex.mobile.support.Schedules.click
import com.garranex.mobile.support.Schedules.clickRow
import com.garranex.mobile.support.Schedules.cloudHouse
import com.garranex.mobile.support.Schedules.cloudSchedule
import com.garranex.mobile.support.Schedules.gone
import com.garranex.mobile.support.Schedules.logIn
import com.garranex.mobile.support.Schedules.openSchedulesTab
import com.garranex.mobile.support.Schedules.openZoneScheduleSettings
import com.garranex.mobile.support.Schedules.rows
import com.garranex.mobile.support.Schedules.screen
import com.garranex.mobile.support.Schedules.waitForDialog
import com.garranex.mobile.support.Schedules.waitForScreen
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog

/** The schedules jobs, from the launcher and the login screen on, against the stand-ins. */
class SchedulesTest : AppTest() {
    /**
     * Returns the schedules list only once its adapter is set, so that later rows and clickRow
     * calls read filled rows rather than an empty list.
     */
    private fun schedulesList(fragment: ScheduleFragment): ListView {
        val list = fragment.requireView().findViewById<ListView>(R.id.schedules_list_view)
        waitUntil(what = "the schedule list") { list.adapter != null }
        return list
    }

    /** From the schedules tab: the schedule's row, and its dialog's edit button. */
    private fun openEdit(main: MainActivity, name: String): ScheduleEditFragment {
        val schedules = waitForScreen<ScheduleFragment>(main)
        clickRow(schedulesList(schedules), name)
        click(waitForDialog<ScheduleDialogFragment>(schedules.parentFragmentManager).requireView().findViewById(R.id.schedules_dialog_edit_button))
        return waitForScreen(main)
    }

    /** From the edit screen: the [segment]th range of the [group]th day group, which opens the range editor. */
    private fun openRanges(main: MainActivity, edit: ScheduleEditFragment, group: Int, segment: Int): ScheduleRangeEditFragment {
        // group picks a child of schedule_container, one per day group (three for week and
        // weekend), and segment picks a range row inside that group.
        val days = edit.requireView().findViewById<LinearLayout>(R.id.schedule_container)
        click(days.getChildAt(group).findViewById<LinearLayout>(R.id.schedule_range_entries_container).getChildAt(segment))
        return waitForScreen(main)
    }

    /** Shows the range editor's page [index] and returns it once it shows the range starting at [from] ("HH:MM"). */
    private fun page(range: ScheduleRangeEditFragment, index: Int, from: String): ScheduleEntryFragment {
        // Setting currentItem alone is not enough, because the pager keeps neighbouring pages
        // alive, so the wait looks for a resumed entry fragment whose index and start time both
        // match.
        val pager = range.requireView().findViewById<ViewPager>(R.id.schedule_range_edit_view_pager)
        pager.currentItem = index
        var page: ScheduleEntryFragment? = null
        // Checking the start time as well as the index makes sure the page already shows the
        // current data after an edit, so a page still holding old values is not returned.
        waitUntil(what = "the range from $from") {
            page = range.childFragmentManager.fragments.filterIsInstance<ScheduleEntryFragment>().firstOrNull {
                it.isResumed && it.index == index && "%02d:%02d".format(it.entry.from.hours, it.entry.from.minutes) == from
            }
            pager.currentItem == index && page != null
        }
        return page!!
    }

    /**
     * Formats a JSON time object as zero-padded HH:MM, so {"hours":7,"minutes":30} gives "07:30";
     * a missing object or field throws.
     */
    private fun hm(o: JsonElement?) = o!!.jsonObject.let { "%02d:%02d".format(it["hours"]!!.jsonPrimitive.int, it["minutes"]!!.jsonPrimitive.int) }

    @Test
    fun seesTheHousesSchedules() {
        // Each row of rows(list) is the list of texts in that row, so a one-name row reads as
        // listOf("Away").
        val (email, password) = account()
        val house = house(email)
        cloudSchedule(email, house, "Away")
        val main = logIn(email, password)

        main.openSchedulesTab()
        val list = schedulesList(waitForScreen(main))

        // The house has both the schedule created above and its Default schedule, and the list is
        // expected to show Away first.
        assertEquals(listOf(listOf("Away"), listOf("Default")), rows(list))
    }

    @Test
    fun createsASchedule() {
        val (email, password) = account()
        val house = house(email)
        val main = logIn(email, password)
        main.openSchedulesTab()
        val schedules = waitForScreen<ScheduleFragment>(main)
        val list = schedulesList(schedules)

        // The add button opens the name dialog in the schedules screen's childFragmentManager, and
        // saving the name creates the schedule straight away.
        click(schedules.requireView().findViewById(R.id.schedules_add_new_fab))
        val dialog = waitForDialog<ScheduleEditNameDialog>(schedules.childFragmentManager)
        dialog.requireView().findViewById<EditText>(R.id.schedule_edit_name_input).setText("Night")
        click(dialog.requireView().findViewById(R.id.schedule_edit_name_save))

        // Saving is asynchronous, so the test polls the cloud house until the new name appears
        // before reading its fields.
        waitUntil(what = "the schedule on the cloud") { cloudHouse(house).schedules.any { it.name == "Night" } }
        val created = cloudHouse(house).schedules.single { it.name == "Night" }
        assertEquals("AllWeek", created.scheduleType)
        // A new schedule is AllWeek with five default ranges for each of the seven days, stored as
        // 35 day entries.
        assertEquals(7 * 5, created.days.size)
        waitUntil(what = "the dialog to close") { gone<ScheduleEditNameDialog>(schedules.childFragmentManager) }
        // The list updates only after the dialog closes, and the expected order puts Default
        // before Night.
        waitUntil(what = "the new row") { rows(list) == listOf(listOf("Default"), listOf("Night")) }
    }

    @Test
    fun assignsAScheduleToAZone() {
        val (email, password) = account()
        val house = house(email)
        cloudSchedule(email, house, "Away")
        val main = logIn(email, password)
        val settings = openZoneScheduleSettings(main)
        val selectButton = settings.requireView().findViewById<Button>(R.id.zone_schedule_settings_select_schedule_button)
        // The zone starts on the house's Default schedule, so the button shows that name once the
        // settings have loaded.
        waitUntil(what = "the zone's schedule") { selectButton.text == "Default" }

        click(selectButton)
        val schedules = waitForScreen<ScheduleFragment>(main)
        // Reached from the zone settings, the schedules screen works as a picker, and its header
        // names the zone it is choosing for.
        assertEquals(app.getString(R.string.schedules_select_schedule_for, ZONE),
            schedules.requireView().findViewById<TextView>(R.id.schedules_header).text.toString())
        clickRow(schedulesList(schedules), "Away")
        val dialog = waitForDialog<ScheduleDialogFragment>(schedules.parentFragmentManager)
        // In picker mode the schedule dialog offers a select button, which assigns the schedule to
        // the zone rather than opening it.
        click(dialog.requireView().findViewById(R.id.schedules_dialog_select_button))

        waitUntil(what = "the zone's schedule on the cloud") { cloudHouse(house).zones.single().schedule.name == "Away" }
        val back = waitForScreen<ZoneScheduleSettingsFragment>(main)
        waitUntil(what = "the zone's new schedule shown") {
            back.requireView().findViewById<Button>(R.id.zone_schedule_settings_select_schedule_button).text == "Away"
        }

        // choosing again starts from the zone's schedule, highlighted
        click(back.requireView().findViewById(R.id.zone_schedule_settings_select_schedule_button))
        // Reopening the picker should mark the zone's current schedule, which is checked through
        // its row's text colour.
        val again = schedulesList(waitForScreen(main))
        // The result of rows is not used; the row views are read directly from the list's children
        // after this call.
        rows(again)
        // single fails if no visible row, or more than one, has exactly the text Away.
        val awayRow = (0 until again.childCount).map { again.getChildAt(it) }.single { texts(it) == listOf("Away") }
        assertEquals(Color.WHITE, awayRow.findViewById<TextView>(R.id.schedule_row_name).currentTextColor)
    }

    @Test
    fun deletesASchedule() {
        val (email, password) = account()
        val house = house(email)
        cloudSchedule(email, house, "Away")
        val main = logIn(email, password)
        main.openSchedulesTab()
        val schedules = waitForScreen<ScheduleFragment>(main)
        val list = schedulesList(schedules)

        clickRow(list, "Away")
        val dialog = waitForDialog<ScheduleDialogFragment>(schedules.parentFragmentManager)
        // Deleting asks first through a PromptDialogFragment in the childFragmentManager, and only
        // the action button goes on to remove the schedule.
        click(dialog.requireView().findViewById(R.id.schedules_dialog_delete_button))
        val prompt = waitForDialog<PromptDialogFragment>(schedules.childFragmentManager)
        click(prompt.requireView().findViewById(R.id.prompt_dialog_action_button))

        // Only the house's Default schedule should be left on the cloud after the delete.
        waitUntil(what = "the schedule gone from the cloud") { cloudHouse(house).schedules.map { it.name } == listOf("Default") }
        waitUntil(what = "the row gone") { rows(list) == listOf(listOf("Default")) }
    }

    @Test
    fun editsAScheduleAndItReachesTheHeaters() {
        val (email, password) = account()
        val house = house(email)
        // Giving the zone the Away schedule is what makes the saved edits go on to the zone's
        // heater, checked at the end of this test.
        cloudSchedule(email, house, "Away", zone = ZONE)
        val main = logIn(email, password)
        main.openSchedulesTab()
        val edit = openEdit(main, "Away")

        // rename
        click(edit.requireView().findViewById(R.id.schedule_edit_schedule_name))
        val nameDialog = waitForDialog<ScheduleEditNameDialog>(edit.childFragmentManager)
        nameDialog.requireView().findViewById<EditText>(R.id.schedule_edit_name_input).setText("Weekdays")
        click(nameDialog.requireView().findViewById(R.id.schedule_edit_name_save))
        waitUntil(what = "the new name") { edit.requireView().findViewById<TextView>(R.id.schedule_edit_schedule_name).text == "Weekdays" }

        // type: week and weekend
        click(edit.requireView().findViewById(R.id.schedule_edit_select_days))
        val typeDialog = waitForDialog<ScheduleEditTypeDialog>(edit.childFragmentManager)
        val types = typeDialog.requireView().findViewById<ListView>(R.id.schedule_edit_types_list)
        // The type dialog lists exactly three choices in this order: one for all week, one for
        // week and weekend, and one for separate days.
        assertEquals(listOf(R.string.schedule_monday_sunday, R.string.schedule_type_week_and_weekend, R.string.schedule_type_separate_days).map { listOf(app.getString(it)) }, rows(types))
        clickRow(types, app.getString(R.string.schedule_type_week_and_weekend))
        val days = edit.requireView().findViewById<LinearLayout>(R.id.schedule_container)
        // Week and weekend gives three day groups, with group 1 expected to be Saturday, so
        // openRanges(main, edit, 1, 0) opens Saturday's first range.
        waitUntil(what = "three day groups") { days.childCount == 3 }
        assertEquals(app.getString(R.string.schedule_type_week_and_weekend), edit.requireView().findViewById<TextView>(R.id.schedule_edit_select_days).text.toString())

        // Saturday's first range ends at 07:30 instead of 06:00
        assertEquals("Saturday", days.getChildAt(1).findViewById<TextView>(R.id.schedule_range_label).text.toString())
        val range = openRanges(main, edit, 1, 0)
        val page = page(range, 0, "00:00")
        click(page.requireView().findViewById(R.id.end_time_container))
        // Moving the first range's end from 06:00 to 07:30 also moves the second range's start, so
        // the second range becomes 07:30-08:00.
        setTime(waitForDialog(page.childFragmentManager), 7, 30)
        waitUntil(what = "the range to change") { main.editedRanges()[1].take(2) == listOf("00:00-07:30", "07:30-08:00") }
        click(range.requireView().findViewById(R.id.schedule_range_edit_back_button))
        waitForScreen<ScheduleEditFragment>(main)

        // Nothing reaches the cloud until the edit screen's save button is pressed; the range
        // editor's back button only returns to the edit screen.
        click(main.screen().requireView().findViewById(R.id.save_button))
        waitForToast(app.getString(R.string.schedule_update_success))

        val saved = cloudHouse(house).schedules.single { it.name == "Weekdays" }
        assertEquals("WeekAndWeekend", saved.scheduleType)
        // Each cloud day entry has a day name and an entry holding from and to times, so filtering
        // on Saturday gives that day's five ranges in order.
        val saturdayRanges = saved.days.map { it.jsonObject }.filter { it["day"]!!.jsonPrimitive.content == "Saturday" }.map { it["entry"]!!.jsonObject }
        assertEquals(listOf("00:00-07:30", "07:30-08:00", "08:00-17:00", "17:00-23:00", "23:00-23:59"), saturdayRanges.map { hm(it["from"]) + "-" + hm(it["to"]) })
        // The zone refers to the schedule by its new name, Weekdays, after the rename is saved.
        assertEquals("Weekdays", cloudHouse(house).zones.single().schedule.name)

        // the zone's heater got the week, with Saturday's 07:30 point (second 5 * 86400 + 27000 of the week, in the house's UTC)
        waitUntil(what = "the heater's schedule") { standIns.devices[HEATERS[0]]!!.schedule.chunked(2).any { it[0] == 5 * 86400L + 27000 } }
        // The heater schedule is a flat list read in pairs of a second of the week and a value, so
        // 35 pairs match the 35 saved ranges.
        val points = standIns.devices[HEATERS[0]]!!.schedule.chunked(2)
        assertEquals(7 * 5, points.size)
        // Only the value paired with the new 07:30 point is checked, and it is expected to be
        // 29415.
        assertEquals(29415L, points.single { it[0] == 5 * 86400L + 27000 }[1])
    }

    @Test
    fun leavingWithUnsavedChangesAsksFirst() {
        val (email, password) = account()
        val house = house(email)
        cloudSchedule(email, house, "Away")
        val main = logIn(email, password)
        main.openSchedulesTab()

        // unchanged: back goes straight to the list
        click(openEdit(main, "Away").requireView().findViewById(R.id.schedule_edit_back_button))
        waitForScreen<ScheduleFragment>(main)
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())

        // changed, "no": back to the list, nothing saved
        var edit = openEdit(main, "Away")
        chooseType(edit, R.string.schedule_type_separate_days)
        click(edit.requireView().findViewById(R.id.schedule_edit_back_button))
        // Changing the type marks the screen as changed, so back shows an AlertDialog prompt while
        // the edit screen stays current.
        var prompt = waitForPrompt()
        assertEquals(app.getString(R.string.schedule_waiting_changes), shadowOf(prompt).message.toString())
        assertTrue(main.screen() is ScheduleEditFragment)
        // The negative button drops the changes and leaves, so the cloud still has AllWeek.
        click(prompt.getButton(AlertDialog.BUTTON_NEGATIVE))
        waitForScreen<ScheduleFragment>(main)
        assertEquals("AllWeek", cloudHouse(house).schedules.single { it.name == "Away" }.scheduleType)

        // changed, "yes": saved, and the edit screen stays
        edit = openEdit(main, "Away")
        chooseType(edit, R.string.schedule_type_separate_days)
        click(edit.requireView().findViewById(R.id.schedule_edit_back_button))
        prompt = waitForPrompt()
        // The positive button saves and stays on the edit screen instead of leaving for the list.
        click(prompt.getButton(AlertDialog.BUTTON_POSITIVE))
        waitUntil(what = "the schedule saved") { cloudHouse(house).schedules.single { it.name == "Away" }.scheduleType == "SeparateDays" }
        waitForToast(app.getString(R.string.schedule_update_success))
        assertTrue(main.screen() is ScheduleEditFragment)
    }

    /**
     * Opens the type dialog and picks a row by the text of the given string resource, not by its
     * position.
     */
    private fun chooseType(edit: ScheduleEditFragment, label: Int) {
        click(edit.requireView().findViewById(R.id.schedule_edit_select_days))
        clickRow(waitForDialog<ScheduleEditTypeDialog>(edit.childFragmentManager).requireView().findViewById(R.id.schedule_edit_types_list),
            app.getString(label))
    }

    /**
     * The prompt is a plain AlertDialog, not a fragment, so it is found through Robolectric's
     * latest-dialog record and polled until it is showing.
     */
    private fun waitForPrompt(): AlertDialog {
        var prompt: AlertDialog? = null
        waitUntil(what = "the unsaved changes prompt") { prompt = ShadowAlertDialog.getLatestAlertDialog(); prompt?.isShowing == true }
        return prompt!!
    }

    @Test
    fun nameRules() {
        val (email, password) = account()
        val house = house(email)
        val main = logIn(email, password)
        main.openSchedulesTab()
        val schedules = waitForScreen<ScheduleFragment>(main)
        click(schedules.requireView().findViewById(R.id.schedules_add_new_fab))
        val dialog = waitForDialog<ScheduleEditNameDialog>(schedules.childFragmentManager)
        val input = dialog.requireView().findViewById<EditText>(R.id.schedule_edit_name_input)
        val save = dialog.requireView().findViewById<View>(R.id.schedule_edit_name_save)

        // shorter than 3: refused, the dialog stays
        input.setText("ab")
        // Two characters is below the three-character minimum, so saving is refused with a length
        // toast and the dialog stays open.
        expectToast(app.getString(R.string.validation_name_length)) { click(save) }
        // a name the house has: refused by the validator
        input.setText("Default")
        // A name the house already has is refused with its own toast, and the cloud keeps Default
        // as its only schedule.
        expectToast(app.getString(R.string.validation_error_schedule_already_exists)) { click(save) }
        assertEquals(listOf("Default"), cloudHouse(house).schedules.map { it.name })
        assertTrue(dialog.isAdded)
        // the field takes at most 30 characters
        input.setText("A".repeat(31))
        assertEquals("A".repeat(30), input.text.toString())
        click(save)
        waitUntil(what = "the 30-character schedule") { cloudHouse(house).schedules.any { it.name == "A".repeat(30) } }

        // renaming: 3-30 characters, and no name the house already has (this one's own included)
        waitUntil(what = "the dialog to close") { gone<ScheduleEditNameDialog>(schedules.childFragmentManager) }
        val edit = openEdit(main, "Default")
        val name = edit.requireView().findViewById<TextView>(R.id.schedule_edit_schedule_name)
        click(name)
        val rename = waitForDialog<ScheduleEditNameDialog>(edit.childFragmentManager)
        val renameInput = rename.requireView().findViewById<EditText>(R.id.schedule_edit_name_input)
        assertEquals("Default", renameInput.text.toString())
        renameInput.setText("ab")
        expectToast(app.getString(R.string.validation_name_length)) { click(rename.requireView().findViewById(R.id.schedule_edit_name_save)) }
        // "a" repeated 30 times is refused as not unique even though the stored name uses "A", and
        // "default" is refused against Default, so the check ignores case and applies to the
        // schedule's own name too.
        renameInput.setText("a".repeat(30))
        // Renaming reports duplicates with schedule_update_fail_not_unique, unlike the creation
        // dialog's validation_error_schedule_already_exists.
        expectToast(app.getString(R.string.schedule_update_fail_not_unique)) { click(rename.requireView().findViewById(R.id.schedule_edit_name_save)) }
        renameInput.setText("default")
        expectToast(app.getString(R.string.schedule_update_fail_not_unique)) { click(rename.requireView().findViewById(R.id.schedule_edit_name_save)) }
        // Refused renames leave the shown name as Default and keep the rename dialog open.
        assertEquals("Default", name.text.toString())
        assertTrue(rename.isAdded)
    }

    @Test
    fun rangeRules() {
        val (email, password) = account()
        val house = house(email)
        val main = logIn(email, password)
        main.openSchedulesTab()
        val edit = openEdit(main, "Default")
        val range = openRanges(main, edit, 0, 0)
        val add = range.requireView().findViewById<View>(R.id.add_new_range)
        val remove = range.requireView().findViewById<View>(R.id.remove_new_range)
        // Default starts as five ranges per day, all one group under AllWeek, so editedRanges()
        // holds a single list.
        val start = listOf("00:00-06:00", "06:00-08:00", "08:00-17:00", "17:00-23:00", "23:00-23:59")
        assertEquals(listOf(start), main.editedRanges())
        assertTrue(add.isShown && remove.isShown)

        // an end not after the start: refused with a toast, the range stays
        var page = page(range, 1, "06:00")
        click(page.requireView().findViewById(R.id.end_time_container))
        var time = waitForDialog<ScheduleTimeEditDialog>(page.childFragmentManager)
        // Minutes can only be set in quarter hours, and the 24-hour dialog offers all 24 hours.
        assertEquals(listOf("00", "15", "30", "45"), time.requireView().findViewById<NumberPicker>(R.id.minutes_number_picker).displayedValues.toList())
        assertEquals(24, time.requireView().findViewById<NumberPicker>(R.id.hours_number_picker).displayedValues.size)
        // 05:45 is before the 06:00 start of range 1, so the change is refused and the ranges stay
        // as they were.
        expectToast(app.getString(R.string.validation_error_slot_end_should_be_greater_than_from)) { setTime(time, 5, 45) }
        assertEquals(listOf(start), main.editedRanges())

        // a new range after the first: it starts where the first ends; an empty one is refused
        page(range, 0, "00:00")
        // A new range is added after the page shown, here range 0, and its start is fixed at that
        // range's end, 06:00.
        click(add)
        val newEntry = waitForDialog<ScheduleNewEntryFragment>(main.supportFragmentManager)
        assertEquals("06:00", newEntry.requireView().findViewById<TextView>(R.id.view_from_hour).text.toString())
        // Saving before an end is set is refused with the same end-after-start toast.
        expectToast(app.getString(R.string.validation_error_slot_end_should_be_greater_than_from)) { click(newEntry.requireView().findViewById(R.id.save_button)) }
        assertTrue(newEntry.isAdded)
        click(newEntry.requireView().findViewById(R.id.end_time_container))
        setTime(waitForDialog(newEntry.childFragmentManager), 7, 0)
        click(newEntry.requireView().findViewById(R.id.save_button))
        // Saving 07:00 inserts 06:00-07:00 and moves the old 06:00-08:00 range to start at 07:00,
        // making six ranges.
        waitUntil(what = "the new range") { main.editedRanges().single().size == 6 }
        assertEquals(listOf("00:00-06:00", "06:00-07:00", "07:00-08:00", "08:00-17:00", "17:00-23:00", "23:00-23:59"), main.editedRanges().single())
        // At six ranges the add button hides while remove stays, so six is the most a day can hold
        // here.
        waitUntil(what = "the buttons for six ranges") { !add.isShown && remove.isShown }

        // six ranges: the last must still reach the end of the day
        page = page(range, 5, "23:00")
        click(page.requireView().findViewById(R.id.end_time_container))
        time = waitForDialog(page.childFragmentManager)
        // The last range has to end at 23:59, so ending it at 23:30 is refused with the day-limit
        // toast and it stays 23:00-23:59.
        expectToast(app.getString(R.string.validation_error_schedule_day_limit_reached)) { setTime(time, 23, 30) }
        assertEquals("23:00-23:59", main.editedRanges().single().last())

        // a longer range moves the next one's start
        page = page(range, 2, "07:00")
        click(page.requireView().findViewById(R.id.end_time_container))
        // Range 2 becomes 07:00-10:00, which pushes range 3 from 08:00-17:00 to 10:00-17:00.
        setTime(waitForDialog(page.childFragmentManager), 10, 0)
        waitUntil(what = "the next range moved") { main.editedRanges().single()[3] == "10:00-17:00" }

        // removing a range gives its time to the one before
        page(range, 1, "06:00")
        // Removing range 1 (06:00-07:00) makes range 0 run from 00:00 to 07:00, giving back five
        // ranges.
        click(remove)
        waitUntil(what = "the range removed") { main.editedRanges().single().size == 5 }
        val end = listOf("00:00-07:00", "07:00-10:00", "10:00-17:00", "17:00-23:00", "23:00-23:59")
        assertEquals(listOf(end), main.editedRanges())

        // back (the day passes ScheduleBaseValidator), then save
        click(range.requireView().findViewById(R.id.schedule_range_edit_back_button))
        click(waitForScreen<ScheduleEditFragment>(main).requireView().findViewById(R.id.save_button))
        waitForToast(app.getString(R.string.schedule_update_success))
        // Default is the only schedule, so single() finds it, and Monday's saved start times match
        // the edited ranges.
        val monday = cloudHouse(house).schedules.single().days.map { it.jsonObject }.filter { it["day"]!!.jsonPrimitive.content == "Monday" }
        assertEquals(end.map { it.substringBefore('-') }, monday.map { hm(it["entry"]!!.jsonObject["from"]) })

        // saved: back leaves for the list
        click(main.screen().requireView().findViewById(R.id.schedule_edit_back_button))
        waitForScreen<ScheduleFragment>(main)

        // a time dialog comes back when the screen turns
        page = page(openRanges(main, openEdit(main, "Default"), 0, 0), 0, "00:00")
        click(page.requireView().findViewById(R.id.end_time_container))
        waitForDialog<ScheduleTimeEditDialog>(page.childFragmentManager)
        // rotate is given the dialog's class to look for once the screen has turned.
        rotate(main, ScheduleTimeEditDialog::class)
    }

    @Test
    fun twelveHourTimes() {
        val (email, password) = account()
        val house = house(email)
        val main = logIn(email, password)
        // The format is chosen before any time dialog opens, so the editor then uses the 12-hour
        // dialog class.
        setTimeFormat(main, SupportedTimeFormat.T12)
        // The finally block puts T24 back even if a check fails, because the format lives in a
        // shared service that the 24-hour dialogs in the other tests depend on.
        try {
            main.openSchedulesTab()
            val edit = openEdit(main, "Default")
            // Group 0, segment 2 opens the third range, 08:00-17:00, so its end dialog starts at
            // 17:00.
            val range = openRanges(main, edit, 0, 2)
            val page = page(range, 2, "08:00")
            click(page.requireView().findViewById(R.id.end_time_container))
            val time = waitForDialog<ScheduleTimeEditDialog12>(page.childFragmentManager)
            val hours = time.requireView().findViewById<NumberPicker>(R.id.hours_number_picker)
            val minutes = time.requireView().findViewById<NumberPicker>(R.id.minutes_number_picker)
            val half = time.requireView().findViewById<NumberPicker>(R.id.am_pm_number_picker)
            // 17:00 shows as 05:00 PM
            assertEquals(listOf("05", "00", "PM"), listOf(hours.displayedValues[hours.value], minutes.displayedValues[minutes.value], half.displayedValues[half.value]))
            assertEquals(listOf("00", "15", "30", "45"), minutes.displayedValues.toList())
            // 06:45 PM is 18:45
            hours.value = 5
            minutes.value = 3
            click(time.requireView().findViewById(R.id.save_button))
            waitUntil(what = "the range to end at 18:45") { main.editedRanges().single()[2] == "08:00-18:45" }
            // The next range's start follows the new end, so it becomes 18:45-23:00.
            assertEquals("18:45-23:00", main.editedRanges().single()[3])
            // 12:15 AM is 00:15
            main.onBackPressed()
            val first = page(openRanges(main, waitForScreen<ScheduleEditFragment>(main), 0, 0), 0, "00:00")
            click(first.requireView().findViewById(R.id.end_time_container))
            val midnight = waitForDialog<ScheduleTimeEditDialog12>(first.childFragmentManager).requireView()
            // Each picker is set by finding the index of its shown text, which does not depend on
            // how the hour list is ordered.
            listOf(R.id.hours_number_picker to "12", R.id.minutes_number_picker to "15", R.id.am_pm_number_picker to "AM").forEach { (id, shown) ->
                midnight.findViewById<NumberPicker>(id).let { it.value = it.displayedValues.indexOf(shown) }
            }
            click(midnight.findViewById(R.id.save_button))
            waitUntil(what = "the range to end at 00:15") { main.editedRanges().single()[0] == "00:00-00:15" }
            // the dialog comes back when the screen turns
            val shown = page(waitForScreen(main), 0, "00:00")
            click(shown.requireView().findViewById(R.id.end_time_container))
            waitForDialog<ScheduleTimeEditDialog12>(shown.childFragmentManager)
            rotate(main, ScheduleTimeEditDialog12::class)
        } finally {
            setTimeFormat(main, SupportedTimeFormat.T24)
        }
    }

    /** Sets the time format through the app's own screen for it. */
    private fun setTimeFormat(main: MainActivity, format: SupportedTimeFormat) {
        // follow launches SetTimeFormatActivity from the main activity and returns it.
        val screen = follow<SetTimeFormatActivity>(Intent(main, SetTimeFormatActivity::class.java))
        val list = screen.findViewById<ListView>(R.id.set_time_format_list_view)
        // The result of rows is not used; the list's children are clicked by position after this
        // call.
        rows(list)
        // The row is picked by the enum's position in SupportedTimeFormat.values(), which assumes
        // the list shows the formats in that order.
        val index = SupportedTimeFormat.values().indexOf(format)
        list.performItemClick(list.getChildAt(index), index, 0)
        click(screen.findViewById(R.id.set_time_format_set_button))
        // The activity finishing only means the choice was sent, so a second wait checks that the
        // date-time service from the DI container reports the new unit.
        waitUntil(what = "the time format") { screen.isFinishing }
        waitUntil(what = "the time format in use") {
            ServiceProvider.fetch.direct.instance<IDateTimeService>().getCurrentUnit() == format
        }
    }

    @Test
    fun setsTheZonesSmartLocalizationAndHolidayTemperatures() {
        val (email, password) = account()
        val house = house(email)
        val main = logIn(email, password)
        val settings = openZoneScheduleSettings(main)
        val smart = settings.requireView().findViewById<TextView>(R.id.zone_schedule_settings_smart_localization_temp_set)
        val holiday = settings.requireView().findViewById<TextView>(R.id.zone_schedule_settings_holiday_mode_temp_set)
        // The temperatures load asynchronously, and the texts are parsed as doubles, so they must
        // be non-empty first.
        waitUntil(what = "the zone's temperatures") { smart.text.isNotEmpty() && holiday.text.isNotEmpty() }
        val before = smart.text.toString().toDouble()
        val holidayBefore = holiday.text.toString().toDouble()

        click(settings.requireView().findViewById(R.id.set_smart_localization_temp_layout))
        var dialog = waitForDialog<SetTemperatureDialog>(settings.childFragmentManager)
        // Two down clicks lower the value by 2, and the assertion below shows the cloud value
        // going from 294.15 to 292.15.
        click(dialog.requireView().findViewById(R.id.terma_number_picker_internal_down))
        click(dialog.requireView().findViewById(R.id.terma_number_picker_internal_down))
        click(dialog.requireView().findViewById(R.id.save_set_temperature_dialog))
        waitUntil(what = "the smart localization temperature on the cloud") {
            // The 294.0 threshold only tells the wait that a lower value arrived; the exact value
            // is checked after it.
            cloudHouse(house).zones.single().smartLocalizationTemperature < 294.0
        }
        assertEquals(294.15 - 2, cloudHouse(house).zones.single().smartLocalizationTemperature, 0.01)
        // The shown value drops by the same 2, compared with the text read before the dialog
        // opened.
        waitUntil(what = "the new temperature shown") { smart.text.toString().toDouble() == before - 2 }

        click(settings.requireView().findViewById(R.id.set_holiday_mode_temp_layout))
        dialog = waitForDialog(settings.childFragmentManager)
        // One up click raises the holiday value by 1, from 294.15 to 295.15 on the cloud.
        click(dialog.requireView().findViewById(R.id.terma_number_picker_internal_up))
        click(dialog.requireView().findViewById(R.id.save_set_temperature_dialog))
        waitUntil(what = "the holiday temperature on the cloud") { cloudHouse(house).zones.single().holidayModeTemperature > 295.0 }
        assertEquals(294.15 + 1, cloudHouse(house).zones.single().holidayModeTemperature, 0.01)
        waitUntil(what = "the new holiday temperature shown") { holiday.text.toString().toDouble() == holidayBefore + 1 }

        // an unchanged value sends nothing: an update would carry every zone value the app holds,
        // so a value changed meanwhile on the cloud side (as by another phone) would be overwritten
        synchronized(standIns.devices.lock) { standIns.cloud.houses[house]!!.zones.single().smartLocalizationTemperature = 290.0 }
        click(settings.requireView().findViewById(R.id.set_holiday_mode_temp_layout))
        dialog = waitForDialog(settings.childFragmentManager)
        // The holiday dialog is saved without any change, which should send no update at all.
        click(dialog.requireView().findViewById(R.id.save_set_temperature_dialog))
        waitUntil(what = "the dialog to close") { gone<SetTemperatureDialog>(settings.childFragmentManager) }
        // settle gives any request the save might have started time to finish, so the check below
        // shows that nothing overwrote the 290.0 set above.
        settle()
        assertEquals(290.0, cloudHouse(house).zones.single().smartLocalizationTemperature, 0.0)
    }
}
