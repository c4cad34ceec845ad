/*
 * Tests of a zone's details pages: setting a temperature and going back to the schedule, the rules
 * that block a save, standby, renaming, deleting, notifications, page order after a rename, and
 * the telemetry chart. Each test opens the main screen and a zone page through ZonesTestBase. It
 * then checks the result on the simulated heater HEATERS[0], on storedHouse() or on a toast.
 * Dialogs are found by polling the child fragment manager that hosts them, which differs between
 * the page and its parent.
 */
package com.garranex.mobile.zones

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.NumberPicker
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager
import com.garranex.mobile.R
import com.garranex.mobile.core.api.models.schedule.CommandLifetime
import com.garranex.mobile.fragments.zones.ZoneModel
import com.garranex.mobile.fragments.PromptDialogFragment
import com.garranex.mobile.fragments.houses.notificationsDialogs.NotificationsDialogFragmentForZone
import com.garranex.mobile.fragments.schedules.edit.ScheduleEditNameDialog
import com.garranex.mobile.fragments.zones.details.ManualModeDialogFragment
import com.garranex.mobile.fragments.zones.details.ZoneDetailsAdapter
import com.garranex.mobile.fragments.zones.details.ZoneDetailsEditDialogFragment
import com.garranex.mobile.fragments.zones.details.ZoneDetailsItemFragment
import com.garranex.mobile.support.shownFragment
import com.garranex.mobile.support.turnTo
import com.garranex.mobile.fragments.zones.details.telemetryChart.ZoneTelemetryChartActivity
import com.garranex.mobile.view.components.TermaNumberPicker
import com.github.mikephil.charting.charts.LineChart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import standin.Sample
import kotlin.math.abs

class ZoneDetailsTest : ZonesTestBase() {

    /**
     * The heater is looked up on every access, so each wait sees its current state. The !! throws
     * if the serial is not registered.
     */
    private val heater get() = standIns.devices[HEATERS[0]]!!

    private fun ZoneDetailsItemFragment.click(id: Int) = requireView().findViewById<View>(id).performClick()

    /**
     * Fragments are taken as a lambda so the list is re-read on every poll. The first dialog of
     * type T with a view that has resumed is returned.
     */
    private inline fun <reified T : DialogFragment> dialogIn(crossinline fragments: () -> List<androidx.fragment.app.Fragment>): T {
        var dialog: T? = null
        waitUntil(what = "the dialog ${T::class.simpleName}") {
            dialog = fragments().filterIsInstance<T>().firstOrNull { it.view != null && it.isResumed }
            dialog != null
        }
        return dialog!!
    }

    /**
     * The edit dialog is added to the child manager of the page's parent fragment, not to the
     * page's own.
     */
    private fun editDialog(page: ZoneDetailsItemFragment): ZoneDetailsEditDialogFragment =
        dialogIn { page.requireParentFragment().childFragmentManager.fragments }

    private fun chooseLifetime(dialog: ZoneDetailsEditDialogFragment, lifetime: CommandLifetime) {
        val list = dialog.requireView().findViewById<ListView>(R.id.zone_details_edit_schedule_type)
        // The position is the adapter item equal to lifetime. first throws if the list does not
        // offer it.
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it) == lifetime }
        list.performItemClick(list.adapter.getView(position, null, list), position, 0)
    }

    private fun save(dialog: ZoneDetailsEditDialogFragment) =
        dialog.requireView().findViewById<Button>(R.id.zone_details_edit_dialog_save).performClick()

    @Test
    fun settingTheTemperatureThenGoingBackToTheSchedule() {
        val main = openMainScreen()
        val page = openZone(main, "Living room")

        page.click(R.id.zone_details_set_temp)
        val dialog = editDialog(page)
        val picker = dialog.requireView().findViewById<TermaNumberPicker>(R.id.zone_details_edit_set_temp)
        // The up button raises the value by one. For example, a current 21 makes wanted 22.
        val wanted = picker.getCurrentValue() + 1
        picker.findViewById<View>(R.id.terma_number_picker_internal_up).performClick()
        chooseLifetime(dialog, CommandLifetime.UserEnd)
        save(dialog)

        // The heater holds temperatures in kelvin, so 22 means 295.15. The 0.01 tolerance absorbs
        // floating-point error. Manual mode 0 follows the UserEnd lifetime.
        waitUntil(what = "the heater's manual set point") { heater.manualMode == 0 && abs(heater.setTemperature - (wanted + 273.15)) < 0.01 }
        // startsWith allows a unit or decimals after the number.
        waitUntil(what = "the shown set point") { page.requireView().findViewById<TextView>(R.id.zone_details_temp_set).text.startsWith("$wanted") }

        // In manual mode the same button offers to go back to the schedule.
        page.click(R.id.zone_details_set_temp)
        val manual: ManualModeDialogFragment = dialogIn { page.requireParentFragment().childFragmentManager.fragments }
        manual.requireView().findViewById<Button>(R.id.zone_restore_schedule).performClick()
        // Manual mode 3 is the same value the heater holds before any save in the rules test.
        waitUntil(what = "the heater back on its schedule") { heater.manualMode == 3 }
    }

    @Test
    fun temperatureRulesNoDevicesNoLifetimeAndTheDurationRange() {
        val main = openMainScreen()

        // Kitchen has no devices, so the set-temperature button only shows a toast.
        val kitchen = openZone(main, "Kitchen")
        kitchen.click(R.id.zone_details_set_temp)
        waitForToast(R.string.zone_no_devices_toast)

        main.findViewById<TextView>(R.id.zone_details_back_button).performClick()
        waitUntil(what = "the start screen") { destination(main) == R.id.mainStartFragment }
        val living = openZone(main, "Living room")
        living.click(R.id.zone_details_set_temp)
        val dialog = editDialog(living)

        // Saving before a lifetime is chosen is refused with a toast.
        save(dialog)
        waitForToast(R.string.zone_edit_select_command_lifetime)

        // GivenTime with its duration left at the start is refused as invalid.
        chooseLifetime(dialog, CommandLifetime.GivenTime)
        save(dialog)
        waitForToast(R.string.zone_edit_select_valid_duration)
        // Neither refused save reached the heater, which still has its starting manual mode.
        assertEquals(3, heater.manualMode)

        // Five minutes, the shortest duration allowed (300 s).
        dialog.requireView().findViewById<NumberPicker>(R.id.zone_dialog_edit_minutes).turnTo(1)
        save(dialog)
        // Manual mode 1 with an end time is what a timed set point leaves on the heater.
        waitUntil(what = "the heater's timed set point") { heater.manualMode == 1 && heater.manualUntil != null }
    }

    @Test
    fun standbyOnAndOff() {
        val main = openMainScreen()
        val page = openZone(main, "Living room")

        page.click(R.id.zone_details_power)
        // Standby must show both in the stored house and on the heater, which has enabled 0.
        waitUntil(what = "the zone in standby") { storedHouse().zones.first { it.name == "Living room" }.standBy && heater.enabled == 0 }
        waitForToast(R.string.zone_details_set_standby_success)
        // The loading overlay covers the screen until the call is done, as a user sees it.
        waitUntil(what = "the loading overlay gone") { main.findViewById<View>(R.id.progress_overlay).visibility == View.GONE }

        // The same button turns standby off, and enabled returns to 1.
        page.click(R.id.zone_details_power)
        waitUntil(what = "the zone out of standby") { !storedHouse().zones.first { it.name == "Living room" }.standBy && heater.enabled == 1 }
        waitForToast(R.string.zone_details_set_standby_off_success)
    }

    @Test
    fun renamingDeletingAndTheNotificationsOfAZone() {
        val main = openMainScreen {
            // The notification is added during setup, so the ring of the Living room zone has
            // something to show.
            addNotification(houseId, "OpenWindowNotification", "Window", "The window is open", HEATERS[0], "zone")
        }
        val living = openZone(main, "Living room")
        living.click(R.id.zone_notifications_ring)
        dialogIn<NotificationsDialogFragmentForZone> { living.childFragmentManager.fragments }.dismiss()

        // The details fragment is taken before the name is tapped, because the rename dialog is
        // added to its child manager.
        val details = main.shownFragment()!!
        main.findViewById<TextView>(R.id.zone_details_item_text).performClick()
        val rename: ScheduleEditNameDialog = dialogIn { details.childFragmentManager.fragments }
        rename.requireView().findViewById<EditText>(R.id.schedule_edit_name_input).setText("Salon")
        rename.requireView().findViewById<Button>(R.id.schedule_edit_name_save).performClick()
        waitUntil(what = "the renamed zone") { storedHouse().zones.any { it.name == "Salon" } }
        // Waiting for the dialog to be removed as well keeps the next tap from reaching it.
        waitUntil(what = "the new name shown") { main.findViewById<TextView>(R.id.zone_details_item_text).text == "Salon" && !rename.isAdded }

        // A zone with no notifications shows a tooltip; then it is deleted after the prompt.
        main.findViewById<TextView>(R.id.zone_details_back_button).performClick()
        waitUntil(what = "the start screen") { destination(main) == R.id.mainStartFragment }
        // The zones list is polled after this icon is tapped, until it lists the renamed zone.
        main.findViewById<ImageButton>(R.id.zones_icon_list).performClick()
        waitUntil(what = "the renamed zone listed") {
            val list = main.findViewById<ListView>(R.id.zones_list_view)?.adapter
            list != null && (0 until list.count).any { (list.getItem(it) as ZoneModel).name == "Salon" }
        }
        val kitchen = openZone(main, "Kitchen")
        kitchen.click(R.id.zone_notifications_ring)
        // With no notifications, tapping the ring shows a popup rather than a dialog.
        val tooltip = shadowOf(app).latestPopupWindow
        assertEquals(app.getString(R.string.no_notifications), (tooltip.contentView as TextView).text.toString())
        tooltip.dismiss()
        kitchen.click(R.id.zone_details_delete)
        val prompt: PromptDialogFragment = dialogIn { kitchen.childFragmentManager.fragments }
        // The zone is deleted only after the prompt's action button is tapped.
        prompt.requireView().findViewById<Button>(R.id.prompt_dialog_action_button).performClick()
        waitUntil(what = "the zone gone") { storedHouse().zones.none { it.name == "Kitchen" } }
        waitForToast(R.string.zone_delete_success)
    }

    @Test
    fun aZoneRenamedToAnotherPlaceInTheOrderKeepsItsPage() {
        val main = openMainScreen()
        // Kitchen is renamed to Zed, a name that sorts after Living room instead of before it.
        openZone(main, "Kitchen")
        val details = main.shownFragment()!!
        main.findViewById<TextView>(R.id.zone_details_item_text).performClick()
        val rename: ScheduleEditNameDialog = dialogIn { details.childFragmentManager.fragments }
        rename.requireView().findViewById<EditText>(R.id.schedule_edit_name_input).setText("Zed")
        rename.requireView().findViewById<Button>(R.id.schedule_edit_name_save).performClick()
        waitUntil(what = "the new name shown") { main.findViewById<TextView>(R.id.zone_details_item_text).text == "Zed" && !rename.isAdded }

        // Each page shows, under its zone's name, that zone.
        val pager = main.findViewById<ViewPager>(R.id.zone_details_view_pager)
        // Flipping currentItem between 0 and 1 assumes exactly two pages. The name shown on each
        // page must match the adapter's zone at that position.
        for (name in listOf("Living room", "Zed")) {
            pager.currentItem = 1 - pager.currentItem
            waitUntil(what = "the page of $name") { main.findViewById<TextView>(R.id.zone_details_item_text).text == name }
            assertEquals(name, (pager.adapter as ZoneDetailsAdapter).getZone(pager.currentItem).name)
        }
    }

    @Test
    fun theZoneTelemetryChart() {
        // Readings from two hours ago, as a heater that has been running would have recorded.
        val main = openMainScreen {
            // This is a time in epoch seconds, two hours before now, so it falls inside the
            // chart's present day.
            val twoHoursAgo = System.currentTimeMillis() / 1000 - 7200
            for (serial in HEATERS) standIns.devices[serial]!!.samples.add(Sample(twoHoursAgo, 294.15, 292.15, 45))
        }
        val page = openZone(main, "Living room")

        page.click(R.id.zone_details_chart)
        // The chart opens as a separate activity, which is started next and followed here.
        val chart = follow<ZoneTelemetryChartActivity>(nextStarted())
        assertEquals("Living room", chart.findViewById<TextView>(R.id.chart_zone_name).text.toString())
        waitUntil(what = "the chart's data") {
            // The chart counts as loaded once any data set has an entry.
            chart.findViewById<LineChart>(R.id.telemetry_chart).data?.dataSets?.any { it.entries.isNotEmpty() } == true
        }

        // The date picker offers no day after today.
        chart.findViewById<View>(R.id.chart_calendar_container).performClick()
        val picker = org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.app.DatePickerDialog
        // The date picker's latest selectable time must not be later than the current time.
        assertTrue(picker.datePicker.maxDate <= Calendar.getInstance().timeInMillis)
    }
}
