package com.garranex.mobile.fragments.schedules.edit.entry

import android.app.Dialog
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat

import com.garranex.mobile.R
import com.garranex.mobile.core.api.models.schedule.ScheduleEntry
import com.garranex.mobile.core.api.models.schedule.ScheduleEntryOptions
import com.garranex.mobile.core.api.models.schedule.ScheduleTime
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.localization.ITemperatureProvider
import com.garranex.mobile.core.providers.common.localization.SupportedTimeFormat
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import com.garranex.mobile.core.providers.extensions.DateTime
import com.garranex.mobile.core.providers.extensions.IDateTimeService
import com.garranex.mobile.core.services.schedules.IScheduleManageService
import com.garranex.mobile.core.utils.TermaColors
import com.garranex.mobile.core.utils.dpToPx
import com.garranex.mobile.core.utils.toTemperatureString
import com.garranex.mobile.fragments.SetTemperatureDialog
import com.garranex.mobile.view.components.TermaBlurDialog
import com.garranex.mobile.view.components.setGravity

import kotlinx.android.synthetic.main.schedule_range_edit_item.view.*

import org.kodein.di.Instance
import org.kodein.di.TT
import org.kodein.di.TypeReference

/**
 * Dialog for adding a new schedule entry: its end time and temperature
 */
class ScheduleNewEntryFragment(var entry: ScheduleEntry, private val oneSlotOnly: Boolean) : TermaBlurDialog() {

    /**
     * The companion holds the default temperature, in normalized form, because the no-argument
     * constructor needs it before any instance exists.
     */
    companion object Init {
        private val defaultTemperature = 294.15
    }

    private var _logger: ILogger = ServiceProvider.getLogger(ScheduleNewEntryFragment::class)

    private val className = ScheduleNewEntryFragment::class

    /**
     * These services are resolved through the ServiceProvider container when first used, not when
     * the fragment is built.
     */
    private val temperatureProvider: ITemperatureProvider by ServiceProvider.fetch.Instance(TT(object : TypeReference<ITemperatureProvider>() {}), null)
    private val managementService: IScheduleManageService by ServiceProvider.fetch.Instance(TT(object : TypeReference<IScheduleManageService>() {}), null)
    private val timeService: IDateTimeService by ServiceProvider.fetch.Instance(TT(object : TypeReference<IDateTimeService>() {}), null)

    /**
     * Called only after the save button passes validateSlotRange, with the edited entry; the
     * default does nothing, so a caller must assign it before showing the dialog to receive the
     * result.
     */
    var onSave: (ScheduleEntry) -> Any = {}

    /**
     * Builds an entry with the default temperature, both bounds at ScheduleTime.min and options
     * set to false, and uses single-slot mode.
     */
    constructor(): this(ScheduleEntry(defaultTemperature, ScheduleTime.min, ScheduleTime.min, ScheduleEntryOptions(false)), true)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ret = inflater.inflate(R.layout.schedule_range_edit_item, container, false)

        // With oneSlotOnly both bounds are reset to ScheduleTime.min; otherwise the new entry
        // starts where the given entry ended, by copying its to time into from. The entry object
        // itself is changed in place, so later edits and onSave all work on this same instance.
        if (oneSlotOnly) {
            entry.from = ScheduleTime.min
            entry.to = ScheduleTime.min
        }
        else {
            entry.from = entry.to
            entry.to = entry.to
        }

        // Passing true makes updateView skip wiring drawables and listeners, because the next two
        // lines do that once for the first layout.
        updateView(ret, true)
        setColoredDrawables(ret)
        setButtonListeners(ret)

        return ret
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ret = super.onCreateDialog(savedInstanceState)
        // Places the dialog at the top of the screen, centred horizontally, instead of the default
        // centred position.
        ret.setGravity(Gravity.CENTER_HORIZONTAL or Gravity.TOP)
        return ret
    }

    /**
     * Refills every field from entry and reapplies the layout constraint. It runs once from
     * onCreateView and again after each child dialog changes the entry.
     */
    fun updateView(view: View, isInitial: Boolean) {
        _logger.debug("Setup: $entry")

        view.findViewById<Button>(R.id.save_button).visibility = View.VISIBLE
        view.findViewById<Button>(R.id.cancel_button).visibility = View.VISIBLE

        view.begin_time_container.alpha = .5F
        view.view_from_hour.text = DateTime.toUserTime(entry.from)
        view.view_from_minute.text = DateTime.toUserTime(entry.from)

        // Compares hours and minutes one by one. An end time equal to ScheduleTime.max is shown as
        // ScheduleTime.max4User instead of its stored value.
        if (entry.to.hours == ScheduleTime.max.hours && entry.to.minutes == ScheduleTime.max.minutes) {
            view.view_to_hour.text = DateTime.toUserTime(ScheduleTime.max4User)
            view.view_to_minute.text = DateTime.toUserTime(ScheduleTime.max4User)
        }
        else {
            view.view_to_hour.text = DateTime.toUserTime(entry.to)
            view.view_to_minute.text = DateTime.toUserTime(entry.to)
        }

        // The entry stores temperature in normalized form, so it is converted to the user's unit
        // before it is formatted.
        view.schedule_entry_temperature_value.text = temperatureProvider.denormalize(entry.temperature).toTemperatureString()
        view.schedule_entry_temperature_unit.text = temperatureProvider.unitName

        view.text_end_time.text = getString(R.string.schedule_end_time_container_label)
        view.text_begin_time.text = getString(R.string.schedule_begin_time_container_label)

        val constraintLayout = view.schedule_range_edit_container_parent
        val constraintSet = ConstraintSet()

        val px10 = 10.dpToPx()

        // Starts from the current constraints, drops both vertical anchors of the range container
        // and pins its bottom 10 dp above the save button. Because clearing comes first, running
        // this on each refresh gives the same result every time.
        constraintSet.apply {
            clone(constraintLayout)

            clear(R.id.schedule_range_edit_container, ConstraintSet.TOP)
            clear(R.id.schedule_range_edit_container, ConstraintSet.BOTTOM)

            connect(R.id.schedule_range_edit_container, ConstraintSet.BOTTOM, R.id.save_button, ConstraintSet.TOP,
                px10
            )
        }.applyTo(constraintLayout)

        if (!isInitial) {
            setColoredDrawables(view)
            setButtonListeners(view)
        }
    }

    private fun setButtonListeners(view: View) {
        view.schedule_entry_temperature_button.setOnClickListener {
            // The temperature dialog works in the user's unit. Its result is normalized again
            // before it is stored, and the view is then redrawn from the updated entry.
            val dialog = SetTemperatureDialog(temperatureProvider.denormalize(entry.temperature))

            dialog.onSave = {
                entry.temperature = temperatureProvider.normalize(it);
                updateView(view, false)
            }

            dialog.show(childFragmentManager, className.qualifiedName)
        }

        view.end_time_container.setOnClickListener {
            // One callback is shared by both time dialogs. It stores the chosen end time and
            // refreshes the view.
            val func: (ScheduleTime) -> Unit = {
                entry.to = it
                updateView(view, false)
            }

            // The 24-hour picker or the 12-hour picker is chosen from the current time unit. Both
            // start from the entry's current end time.
            if (timeService.getCurrentUnit() == SupportedTimeFormat.T24) {
                val dialog = view.let {
                    ScheduleTimeEditDialog(entry.to, true)
                }
                dialog.onSave = func

                dialog.show(childFragmentManager, className.qualifiedName)
            }

            else {
                val dialog = view.let {
                    ScheduleTimeEditDialog12(entry.to, true)
                }
                dialog.onSave = func

                dialog.show(childFragmentManager, className.qualifiedName)
            }
        }

        view.save_button.setOnClickListener {
            // The dialog closes and onSave fires only when the management service accepts the
            // range. If it rejects the range, the dialog stays open for more edits.
            if (managementService.validateSlotRange(requireContext(), entry)) {
                dismiss()
                onSave.invoke(entry)
            }
        }

        view.cancel_button.setOnClickListener {
            dismiss()
        }
    }

    /**
     * Needs the fragment to be attached, since the context is forced non-null. SRC_IN keeps each
     * drawable's rounded shape but fills it with scheduleDarker.
     */
    private fun setColoredDrawables(view: View) {
        val tempFrom = ContextCompat.getDrawable(context!!, R.drawable.left_corners_rounded)
        val tempTo = ContextCompat.getDrawable(context!!, R.drawable.right_corners_rounded)

        tempFrom!!.setColorFilter(TermaColors.scheduleDarker, PorterDuff.Mode.SRC_IN)
        tempTo!!.setColorFilter(TermaColors.scheduleDarker, PorterDuff.Mode.SRC_IN)

        // The from background rounds its left corners and the to background rounds its right
        // corners.
        view.view_from_minute.background = tempFrom
        view.view_to_minute.background = tempTo
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
