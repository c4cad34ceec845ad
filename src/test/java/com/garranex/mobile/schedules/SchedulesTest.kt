package com.garranex.mobile.schedules

import android.app.AlertDialog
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
import com.garranex.mobile.support.Schedules.heater
import com.garranex.mobile.support.Schedules.ZONE
import com.garranex.mobile.support.Schedules.click
import com.garranex.mobile.support.Schedules.clickRow
import com.garranex.mobile.support.Schedules.cloudHouse
import com.garranex.mobile.support.Schedules.cloudSchedule
import com.garranex.mobile.support.Schedules.gone
import com.garranex.mobile.support.Schedules.scheduleHouse
import com.garranex.mobile.support.Schedules.logIn
import com.garranex.mobile.support.Schedules.logOut
import com.garranex.mobile.support.Schedules.openSchedulesTab
import com.garranex.mobile.support.Schedules.openZoneScheduleSettings
import com.garranex.mobile.support.Schedules.rows
import com.garranex.mobile.support.Schedules.screen
import com.garranex.mobile.support.Schedules.waitForDialog
import com.garranex.mobile.support.Schedules.waitForScreen
import com.garranex.mobile.support.Schedules.waitForToast
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import timber.log.Timber

/** The schedules jobs, from the launcher and the login screen on, against the stand-ins. */
class SchedulesTest : AppTest() {
    @Before fun log() { ShadowLog.stream = System.out; if (Timber.treeCount == 0) Timber.plant(Timber.DebugTree()) }

    @After
    fun logOutAfterwards() = logOut()

    private fun schedulesList(fragment: ScheduleFragment): ListView {
        val list = fragment.requireView().findViewById<ListView>(R.id.schedules_list_view)
        waitUntil(what = "the schedule list") { list.adapter != null }
        return list
    }

    @Test
    fun seesTheHousesSchedules() {
        val (email, password) = account()
        val house = scheduleHouse(email)
        cloudSchedule(email, house, "Away")
        val main = logIn(email, password)

        main.openSchedulesTab()
        val list = schedulesList(waitForScreen(main))

        assertEquals(listOf(listOf("Away"), listOf("Default")), rows(list))
    }

    @Test
    fun createsASchedule() {
        val (email, password) = account()
        val house = scheduleHouse(email)
        val main = logIn(email, password)
        main.openSchedulesTab()
        val schedules = waitForScreen<ScheduleFragment>(main)
        val list = schedulesList(schedules)

        click(schedules.requireView().findViewById(R.id.schedules_add_new_fab))
        val dialog = waitForDialog<ScheduleEditNameDialog>(schedules.childFragmentManager)
        dialog.requireView().findViewById<EditText>(R.id.schedule_edit_name_input).setText("Night")
        click(dialog.requireView().findViewById(R.id.schedule_edit_name_save))

        waitUntil(what = "the schedule on the cloud") { cloudHouse(house.identifier).schedules.any { it.name == "Night" } }
        val created = cloudHouse(house.identifier).schedules.single { it.name == "Night" }
        assertEquals("AllWeek", created.scheduleType)
        assertEquals(7 * 5, created.days.size)
        waitUntil(what = "the dialog to close") { gone<ScheduleEditNameDialog>(schedules.childFragmentManager) }
        waitUntil(what = "the new row") { rows(list) == listOf(listOf("Default"), listOf("Night")) }
    }

    @Test
    fun assignsAScheduleToAZone() {
        val (email, password) = account()
        val house = scheduleHouse(email)
        cloudSchedule(email, house, "Away")
        val main = logIn(email, password)
        val settings = openZoneScheduleSettings(main)
        val selectButton = settings.requireView().findViewById<Button>(R.id.zone_schedule_settings_select_schedule_button)
        waitUntil(what = "the zone's schedule") { selectButton.text == "Default" }

        click(selectButton)
        val schedules = waitForScreen<ScheduleFragment>(main)
        assertEquals(app.getString(R.string.schedules_select_schedule_for, ZONE),
            schedules.requireView().findViewById<TextView>(R.id.schedules_header).text.toString())
        clickRow(schedulesList(schedules), "Away")
        val dialog = waitForDialog<ScheduleDialogFragment>(schedules.parentFragmentManager)
        click(dialog.requireView().findViewById(R.id.schedules_dialog_select_button))

        waitUntil(what = "the zone's schedule on the cloud") { cloudHouse(house.identifier).zones.single().schedule.name == "Away" }
        val back = waitForScreen<ZoneScheduleSettingsFragment>(main)
        waitUntil(what = "the zone's new schedule shown") {
            back.requireView().findViewById<Button>(R.id.zone_schedule_settings_select_schedule_button).text == "Away"
        }
    }

    @Test
    fun deletesASchedule() {
        val (email, password) = account()
        val house = scheduleHouse(email)
        cloudSchedule(email, house, "Away")
        val main = logIn(email, password)
        main.openSchedulesTab()
        val schedules = waitForScreen<ScheduleFragment>(main)
        val list = schedulesList(schedules)

        clickRow(list, "Away")
        val dialog = waitForDialog<ScheduleDialogFragment>(schedules.parentFragmentManager)
        click(dialog.requireView().findViewById(R.id.schedules_dialog_delete_button))
        val prompt = waitForDialog<PromptDialogFragment>(schedules.childFragmentManager)
        click(prompt.requireView().findViewById(R.id.prompt_dialog_action_button))

        waitUntil(what = "the schedule gone from the cloud") { cloudHouse(house.identifier).schedules.map { it.name } == listOf("Default") }
        waitUntil(what = "the row gone") { rows(list) == listOf(listOf("Default")) }
    }

    @Test
    fun editsAScheduleAndItReachesTheHeaters() {
        val (email, password) = account()
        val house = scheduleHouse(email)
        cloudSchedule(email, house, "Away", zone = ZONE)
        val main = logIn(email, password)
        main.openSchedulesTab()
        val schedules = waitForScreen<ScheduleFragment>(main)
        clickRow(schedulesList(schedules), "Away")
        click(waitForDialog<ScheduleDialogFragment>(schedules.parentFragmentManager).requireView().findViewById(R.id.schedules_dialog_edit_button))
        val edit = waitForScreen<ScheduleEditFragment>(main)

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
        assertEquals(listOf(R.string.schedule_monday_sunday, R.string.schedule_type_week_and_weekend, R.string.schedule_type_separate_days).map { listOf(app.getString(it)) }, rows(types))
        clickRow(types, app.getString(R.string.schedule_type_week_and_weekend))
        val days = edit.requireView().findViewById<LinearLayout>(R.id.schedule_container)
        waitUntil(what = "three day groups") { days.childCount == 3 }
        assertEquals(app.getString(R.string.schedule_type_week_and_weekend), edit.requireView().findViewById<TextView>(R.id.schedule_edit_select_days).text.toString())

        // Saturday's first range ends at 07:30 instead of 06:00
        val saturday = days.getChildAt(1)
        assertEquals("Saturday", saturday.findViewById<TextView>(R.id.schedule_range_label).text.toString())
        click(saturday.findViewById<LinearLayout>(R.id.schedule_range_entries_container).getChildAt(0))
        val range = waitForScreen<ScheduleRangeEditFragment>(main)
        val pager = range.requireView().findViewById<ViewPager>(R.id.schedule_range_edit_view_pager)
        waitUntil(what = "the first range") { pager.adapter?.count == 5 && pager.findViewById<View>(R.id.end_time_container) != null }
        val page = range.childFragmentManager.fragments.first { it.isResumed && it.requireView().findViewById<TextView>(R.id.begin_time_label).text == "00:00" }
        click(page.requireView().findViewById(R.id.end_time_container))
        val time = waitForDialog<ScheduleTimeEditDialog>(page.childFragmentManager)
        val minutes = time.requireView().findViewById<NumberPicker>(R.id.minutes_number_picker)
        assertEquals(listOf("00", "15", "30", "45"), minutes.displayedValues.toList())
        time.requireView().findViewById<NumberPicker>(R.id.hours_number_picker).value = 7
        minutes.value = 2
        click(time.requireView().findViewById(R.id.save_button))
        waitUntil(what = "the range to change") { pager.adapter?.count == 5 }
        click(range.requireView().findViewById(R.id.schedule_range_edit_back_button))
        waitForScreen<ScheduleEditFragment>(main)

        click(main.screen().requireView().findViewById(R.id.save_button))
        waitForToast(app.getString(R.string.schedule_update_success))

        val saved = cloudHouse(house.identifier).schedules.single { it.name == "Weekdays" }
        assertEquals("WeekAndWeekend", saved.scheduleType)
        val saturdayRanges = saved.days.map { it.jsonObject }.filter { it["day"]!!.jsonPrimitive.content == "Saturday" }.map { it["entry"]!!.jsonObject }
        fun hm(o: kotlinx.serialization.json.JsonElement?) = o!!.jsonObject.let { "%02d:%02d".format(it["hours"]!!.jsonPrimitive.int, it["minutes"]!!.jsonPrimitive.int) }
        assertEquals(listOf("00:00-07:30", "07:30-08:00", "08:00-17:00", "17:00-23:00", "23:00-23:59"), saturdayRanges.map { hm(it["from"]) + "-" + hm(it["to"]) })
        assertEquals("Weekdays", cloudHouse(house.identifier).zones.single().schedule.name)

        // the zone's heater got the week, with Saturday's 07:30 point (second 5 * 86400 + 27000 of the week, in the house's UTC)
        waitUntil(what = "the heater's schedule") { standIns.devices[heater(house)]!!.schedule.chunked(2).any { it[0] == 5 * 86400L + 27000 } }
        val points = standIns.devices[heater(house)]!!.schedule.chunked(2)
        assertEquals(7 * 5, points.size)
        assertEquals(29415L, points.single { it[0] == 5 * 86400L + 27000 }[1])
    }

    @Test
    fun leavingWithUnsavedChangesAsksFirst() {
        val (email, password) = account()
        val house = scheduleHouse(email)
        cloudSchedule(email, house, "Away")
        val main = logIn(email, password)
        main.openSchedulesTab()
        val schedules = waitForScreen<ScheduleFragment>(main)
        clickRow(schedulesList(schedules), "Away")
        click(waitForDialog<ScheduleDialogFragment>(schedules.parentFragmentManager).requireView().findViewById(R.id.schedules_dialog_edit_button))
        val edit = waitForScreen<ScheduleEditFragment>(main)

        // unchanged: back goes straight to the list
        click(edit.requireView().findViewById(R.id.schedule_edit_back_button))
        val again = waitForScreen<ScheduleFragment>(main)
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())

        clickRow(schedulesList(again), "Away")
        click(waitForDialog<ScheduleDialogFragment>(again.parentFragmentManager).requireView().findViewById(R.id.schedules_dialog_edit_button))
        val edit2 = waitForScreen<ScheduleEditFragment>(main)
        click(edit2.requireView().findViewById(R.id.schedule_edit_select_days))
        clickRow(waitForDialog<ScheduleEditTypeDialog>(edit2.childFragmentManager).requireView().findViewById(R.id.schedule_edit_types_list),
            app.getString(R.string.schedule_type_separate_days))
        click(edit2.requireView().findViewById(R.id.schedule_edit_back_button))

        var prompt: AlertDialog? = null
        waitUntil(what = "the unsaved changes prompt") { prompt = ShadowAlertDialog.getLatestAlertDialog(); prompt?.isShowing == true }
        assertEquals(app.getString(R.string.schedule_waiting_changes), org.robolectric.Shadows.shadowOf(prompt).message.toString())
        assertTrue(main.screen() is ScheduleEditFragment)
        prompt!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitForScreen<ScheduleFragment>(main)
        assertEquals("AllWeek", cloudHouse(house.identifier).schedules.single { it.name == "Away" }.scheduleType)
    }

    @Test
    fun setsTheZonesSmartLocalizationAndHolidayTemperatures() {
        val (email, password) = account()
        val house = scheduleHouse(email)
        val main = logIn(email, password)
        val settings = openZoneScheduleSettings(main)
        val smart = settings.requireView().findViewById<TextView>(R.id.zone_schedule_settings_smart_localization_temp_set)
        val holiday = settings.requireView().findViewById<TextView>(R.id.zone_schedule_settings_holiday_mode_temp_set)
        waitUntil(what = "the zone's temperatures") { smart.text.isNotEmpty() && holiday.text.isNotEmpty() }
        val before = smart.text.toString().toDouble()

        click(settings.requireView().findViewById(R.id.set_smart_localization_temp_layout))
        var dialog = waitForDialog<SetTemperatureDialog>(settings.childFragmentManager)
        click(dialog.requireView().findViewById(R.id.terma_number_picker_internal_down))
        click(dialog.requireView().findViewById(R.id.terma_number_picker_internal_down))
        click(dialog.requireView().findViewById(R.id.save_set_temperature_dialog))
        waitUntil(what = "the smart localization temperature on the cloud") {
            cloudHouse(house.identifier).zones.single().smartLocalizationTemperature < 294.0
        }
        assertEquals(294.15 - 2, cloudHouse(house.identifier).zones.single().smartLocalizationTemperature, 0.01)
        waitUntil(what = "the new temperature shown") { smart.text.toString().toDouble() == before - 2 }

        click(settings.requireView().findViewById(R.id.set_holiday_mode_temp_layout))
        dialog = waitForDialog(settings.childFragmentManager)
        click(dialog.requireView().findViewById(R.id.terma_number_picker_internal_up))
        click(dialog.requireView().findViewById(R.id.save_set_temperature_dialog))
        waitUntil(what = "the holiday temperature on the cloud") { cloudHouse(house.identifier).zones.single().holidayModeTemperature > 295.0 }
        assertEquals(294.15 + 1, cloudHouse(house.identifier).zones.single().holidayModeTemperature, 0.01)

        // an unchanged value sends nothing
        val puts = standIns.cloud.houses.size
        click(settings.requireView().findViewById(R.id.set_holiday_mode_temp_layout))
        dialog = waitForDialog(settings.childFragmentManager)
        click(dialog.requireView().findViewById(R.id.save_set_temperature_dialog))
        waitUntil(what = "the dialog to close") { gone<SetTemperatureDialog>(settings.childFragmentManager) }
        assertEquals(294.15 + 1, cloudHouse(house.identifier).zones.single().holidayModeTemperature, 0.01)
        assertFalse(puts != standIns.cloud.houses.size)
    }
}
