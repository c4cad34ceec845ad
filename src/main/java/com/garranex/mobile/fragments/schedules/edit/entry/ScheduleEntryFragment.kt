/*
 * Shows one schedule entry as a row and lets the user edit its temperature and end time through
 * dialogs. Each edit changes the entry in place, then calls the shared
 * OnScheduleItemChangeListener callback with the index, a copy taken before the change, and the
 * entry itself. The entry (as JSON) and the index are written to the saved bundle and read back in
 * onCreate, over the defaults that the no-arg constructor sets. onVisibleToUser fills, tints and
 * wires the view.
 */
package com.garranex.mobile.fragments.schedules.edit.entry

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.garranex.mobile.R
import com.garranex.mobile.core.api.models.schedule.ScheduleEntry
import com.garranex.mobile.core.api.models.schedule.ScheduleEntryOptions
import com.garranex.mobile.core.api.models.schedule.ScheduleTime
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.localization.ITemperatureProvider
import com.garranex.mobile.core.providers.common.localization.SupportedTimeFormat
import com.garranex.mobile.core.providers.extensions.DateTime
import com.garranex.mobile.core.providers.extensions.IDateTimeService
import com.garranex.mobile.core.providers.extensions.JsonConvert
import com.garranex.mobile.core.utils.TermaColors
import com.garranex.mobile.core.utils.toTemperatureString
import com.garranex.mobile.fragments.SetTemperatureDialog
import com.garranex.mobile.view.components.TermaFragment

import kotlin.reflect.KClass

import org.kodein.di.generic.instance

class ScheduleEntryFragment(
    var entry: ScheduleEntry,
    var index: Int
) : TermaFragment<ScheduleEntryFragment>() {


    override  val viewIdentifier: Int = R.layout.schedule_range_edit_item
    override val className: KClass<ScheduleEntryFragment> = ScheduleEntryFragment::class
    override  val navigationId: Int? = R.id.scheduleFragment

    companion object Init {
        /** In normalized form, as entries hold their temperature. */
        private val defaultTemperature = 294.15
    }

    private val timeService by ServiceProvider.fetch.instance<IDateTimeService>()
    val temperatureProvider by ServiceProvider.fetch.instance<ITemperatureProvider>()


    /**
     * Android uses this constructor when it recreates the fragment. Start and end both at
     * ScheduleTime.min and index 0 last only until onCreate restores saved values.
     */
    constructor() : this(ScheduleEntry(defaultTemperature, ScheduleTime.min, ScheduleTime.min, ScheduleEntryOptions(false)), 0)


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // onCreate reads this back under the same "entry" key.
        outState.putString("entry", JsonConvert.serialize(entry))
        outState.putInt("index", index)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            val schedule = savedInstanceState.getString("entry")
            // A missing or blank string keeps the current entry and skips deserialization.
            if (schedule != null && schedule.isNotBlank()) {
                entry = JsonConvert.deserialize<ScheduleEntry>(schedule)
            }
            // -100000 marks a missing saved index
            val idx = savedInstanceState.getInt("index", -100000)
            if (idx != -100000) {
                index = idx
            }
        }
    }

    override fun onVisibleToUser() {
        // Save and cancel stay hidden; each edit reaches the listener as soon as its dialog saves.
        requireView().findViewById<Button>(R.id.save_button).visibility = View.GONE
        requireView().findViewById<Button>(R.id.cancel_button).visibility = View.GONE
        // The start time is only displayed; no click handler here changes entry.from.
        requireView().findViewById<TextView>(R.id.schedule_range_edit_start_part).text = DateTime.toUserTime(entry.from)
        requireView().findViewById<TextView>(R.id.begin_time_label).text  = DateTime.toUserTime(entry.from)
        // An end equal to ScheduleTime.max is shown as ScheduleTime.max4User in both end labels.
        if (entry.to == ScheduleTime.max) {
            requireView().findViewById<TextView>(R.id.end_time_label).text = DateTime.toUserTime(ScheduleTime.max4User)
            requireView().findViewById<TextView>(R.id.schedule_range_edit_end_part).text = DateTime.toUserTime(ScheduleTime.max4User)
        } else {
            requireView().findViewById<TextView>(R.id.end_time_label).text = DateTime.toUserTime(entry.to)
            requireView().findViewById<TextView>(R.id.schedule_range_edit_end_part).text = DateTime.toUserTime(entry.to)
        }
        // The entry keeps its temperature normalized; denormalize converts it only for display,
        // next to the provider's unit name.
        requireView().findViewById<TextView>(R.id.schedule_range_edit_set_temp).text = temperatureProvider.denormalize(entry.temperature).toTemperatureString()
        requireView().findViewById<TextView>(R.id.schedule_range_edit_degrees).text = temperatureProvider.unitName
        requireView().findViewById<TextView>(R.id.end_time_container_label).text = getString(R.string.schedule_end_time_container_label)
        requireView().findViewById<TextView>(R.id.begin_time_container_label).text = getString(R.string.schedule_begin_time_container_label)

        setColoredDrawables()

        // setOnClickListener replaces any earlier listener, so a repeat call does not stack
        // handlers.
        setButtonListeners()
    }

    private fun setButtonListeners() {
        requireView().findViewById<ConstraintLayout>(R.id.schedule_range_edit_set_temp_container).setOnClickListener {
            // The dialog starts from the denormalized value, and its result is normalized again
            // before it is stored.
            val dialog = SetTemperatureDialog(temperatureProvider.denormalize(entry.temperature))
            // old is taken before the temperature is overwritten, so the listener gets both
            // values; new is the same object this fragment keeps.
            dialog.onSave = {
                val old = entry.copy()
                entry.temperature = temperatureProvider.normalize(it)
                OnScheduleItemChangeListener.onChangeAction.invoke(index, old, entry)
            }
            dialog.show(childFragmentManager, className.qualifiedName)
            }

        requireView().findViewById<ConstraintLayout>(R.id.end_time_container).setOnClickListener {
            // Both dialog variants use this callback: it keeps the old entry, sets only entry.to
            // and notifies the listener with this fragment's index.
            val onSaveCallback: (ScheduleTime) -> Unit = {
                val oldEntry = entry.copy()
                entry.to = it
                OnScheduleItemChangeListener.onChangeAction.invoke(index, oldEntry, entry)
            }

            // T24 chooses the 24-hour editor, and every other unit gets the 12-hour one; both
            // start from entry.to with the same true flag.
            if (timeService.getCurrentUnit() == SupportedTimeFormat.T24) {
                val dialog = ScheduleTimeEditDialog(entry.to, true)
                dialog.onSave = onSaveCallback
                dialog.show(childFragmentManager, className.qualifiedName)
            } else {
                val dialog = ScheduleTimeEditDialog12(entry.to, true)
                dialog.onSave = onSaveCallback
                dialog.show(childFragmentManager, className.qualifiedName)
            }
        }
    }

    private fun setColoredDrawables() {
        // Needs an attached context. SRC_IN keeps each drawable's shape and fills it with one
        // color.
        val darkerDrawableStart = ContextCompat.getDrawable(context!!, R.drawable.left_corners_rounded)!!
        val darkerDrawableEnd = ContextCompat.getDrawable(context!!, R.drawable.right_corners_rounded)!!
        // Rows alternate by parity: index 0 or 2 gets the darker color and 1 or 3 the lighter. A
        // negative odd index gives -1 here and also falls to lighter.
        if (index % 2 == 0) {
            val colorToApply = TermaColors.scheduleDarker
            darkerDrawableStart.setColorFilter(colorToApply, PorterDuff.Mode.SRC_IN)
            darkerDrawableEnd.setColorFilter(colorToApply, PorterDuff.Mode.SRC_IN)
        } else {
            val colorToApply = TermaColors.scheduleLighter
            darkerDrawableStart.setColorFilter(colorToApply, PorterDuff.Mode.SRC_IN)
            darkerDrawableEnd.setColorFilter(colorToApply, PorterDuff.Mode.SRC_IN)
        }

        requireView().findViewById<TextView>(R.id.schedule_range_edit_start_part).background = darkerDrawableStart
        requireView().findViewById<TextView>(R.id.schedule_range_edit_end_part).background = darkerDrawableEnd
    }
}
