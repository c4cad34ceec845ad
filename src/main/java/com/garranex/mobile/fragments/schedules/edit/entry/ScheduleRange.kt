/*
 * Draws one schedule as a horizontal bar in which each entry of the ScheduleManageEntry becomes a
 * colored, weighted TextView showing its temperature, with rotated time labels pinned above it at
 * vertical guidelines. Entries are sorted by start time, and their widths are adjusted so that
 * short entries still get minimumGap minutes of weight, with the extra taken from the longer ones.
 * All of the building happens once, from the constructor. Tapping a segment stores the entry and
 * its index in the activity's ScheduleViewModel and navigates to the range edit screen.
 */
package com.garranex.mobile.fragments.schedules.edit.entry

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import com.garranex.mobile.R
import com.garranex.mobile.getMainNavController
import com.garranex.mobile.core.api.models.schedule.ScheduleEntry
import com.garranex.mobile.core.api.models.schedule.ScheduleManageEntry
import com.garranex.mobile.core.api.models.schedule.ScheduleTime
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.localization.ILocalizationProvider
import com.garranex.mobile.core.providers.common.localization.ITemperatureProvider
import com.garranex.mobile.core.providers.common.localization.SupportedTimeFormat
import com.garranex.mobile.core.providers.extensions.DateTime
import com.garranex.mobile.core.providers.extensions.IDateTimeService
import com.garranex.mobile.core.utils.TermaColors
import com.garranex.mobile.core.utils.dpToPx
import com.garranex.mobile.core.utils.toTemperatureString
import com.garranex.mobile.fragments.schedules.edit.ScheduleViewModel
import org.kodein.di.generic.instance

class ScheduleRange(private val activity: FragmentActivity, context: Context, private var scheduleEntry: ScheduleManageEntry)
    : LinearLayout(context) {
    private val translationService: ILocalizationProvider by ServiceProvider.fetch.instance()
    private val temperatureProvider: ITemperatureProvider by ServiceProvider.fetch.instance()
    private val timeService: IDateTimeService by ServiceProvider.fetch.instance()

    /**
     * Divisor that turns a running minute total into a guideline fraction.
     */
    private val minutesInDay: Int = 24 * 60
    /**
     * Smallest width, in minutes, that any segment is given.
     */
    private var minimumGap: Int = 60

    init {
        LayoutInflater.from(context).inflate(R.layout.schedule_range, this, true)

        fillWithData()
    }

    private fun fillWithData() {
        val label = findViewById<TextView>(R.id.schedule_range_label)

        label.text = translationService.translate(context, scheduleEntry.stringResourceName + "_long")

        val topContainer = findViewById<ConstraintLayout>(R.id.schedule_range_times_container_top)
        // Matches the time label column width, because the labels are rotated by -90 degrees and
        // their width becomes the visible height.
        topContainer.layoutParams.height =
            (if (timeService.getCurrentUnit() == SupportedTimeFormat.T12) 60 else 35).dpToPx()

        // Sorting by start hour and then minute places segments left to right, and each index
        // below is a position in this sorted list, used for colors and for currentItem on click.
        val orderedItems = scheduleEntry.entries.sortedWith(compareBy({ it.from.hours }, { it.from.minutes }))

        // With no entries only the label is shown, and no totals are computed.
        if (orderedItems.isEmpty()) return

        // Computed once for all entries, because each entry's adjusted width depends on these
        // totals.
        val totalOvertimePair = getTotalOvertime(orderedItems)
        val totalAddedWidth = totalOvertimePair.first
        val totalTimeThatCanSpend = totalOvertimePair.second

        // Running sum of adjusted durations, so each entry's start guideline sits at the sum
        // before its own duration is added.
        var totalDuration = 0

        for ((index, item) in orderedItems.withIndex()) {
            val duration = getDurationIncludingOvertime(item, totalAddedWidth, totalTimeThatCanSpend)

            val topRange: ConstraintLayout = topContainer
            val valueTextView = getNewTextView(duration, item, index, orderedItems)
            findViewById<LinearLayout>(R.id.schedule_range_entries_container).addView(valueTextView)

            val isEnd = index == orderedItems.size - 1
            val isStart = index == 0
            val start = getGuidelineForLabel(totalDuration)

            topRange.addView(start)
            topRange.addView(topRange.getTimeLabel(start, item.from, isStart))
            totalDuration += duration

            // Only the last entry adds an end label, and earlier entries show only their start.
            if (isEnd) {
                val end = getGuidelineForLabel(totalDuration)

                topRange.addView(end)
                topRange.addView(topRange.getTimeLabel(end, item.to, false, isEnd))
            }
        }
    }

    /**
     * Builds a rotated time label centered on the guideline by binding both its start and its end
     * to it. The first label is instead pinned to the container start with a 5dp margin, and the
     * last to the container end with an 8dp margin.
     */
    private fun ConstraintLayout.getTimeLabel(guideline: Guideline, time: ScheduleTime,
                                              bindToParentStart: Boolean, bindToParentEnd: Boolean = false): TextView {
        val timeEntryText = TextView(context)
        timeEntryText.rotation = -90f

        val columnWidth: Int = (if (timeService.getCurrentUnit() == SupportedTimeFormat.T12) 60 else 35).dpToPx()
        val marginTop: Int = 10.dpToPx()
        val columnLayoutParams = ConstraintLayout.LayoutParams(columnWidth, marginTop)

        columnLayoutParams.startToStart = guideline.id
        columnLayoutParams.endToEnd = guideline.id

        if (bindToParentStart) {
            // Here id is the id of the receiving ConstraintLayout, and it replaces the guideline
            // binding.
            columnLayoutParams.startToStart = id
            columnLayoutParams.marginStart = 5.dpToPx()
        }

        if (bindToParentEnd) {
            columnLayoutParams.endToEnd = id
            columnLayoutParams.marginEnd = 8.dpToPx()
        }

        columnLayoutParams.topToTop = R.id.schedule_range_label
        timeEntryText.layoutParams = columnLayoutParams
        // The maximum time is shown as max4User instead of its stored value.
        timeEntryText.text = DateTime.toUserTime(if (time == ScheduleTime.Constants.max) ScheduleTime.Constants.max4User else time)

        timeEntryText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8F)
        return timeEntryText
    }

    /**
     * Gives the length in minutes, for example 06:30 to 08:00 gives 480 - 390 = 90.
     */
    private fun getDuration(item: ScheduleEntry): Int =
        (item.to.hours * 60 + item.to.minutes) - (item.from.hours * 60 + item.from.minutes)

    // Entries shorter than minimumGap are widened to it; the added width is taken from the longer entries in proportion to their spare time.
    private fun getDurationIncludingOvertime(item: ScheduleEntry, totalAddedWidth: Int, totalTimeThatCanSpend: Int): Int {
        val duration = getDuration(item)

        // For example, with minimumGap 60 and entries of 30, 120 and 240 minutes, the added width
        // is 30 and the spare time is 240: 30 becomes 60, 120 loses 7 (30 * 0.25 = 7.5 truncated)
        // to become 113, and 240 loses 22 to become 218.
        if (duration < minimumGap) return minimumGap

        // If every entry is at most minimumGap long, this is 0.0 / 0, which is NaN, and
        // NaN.toInt() is 0, so the duration is kept.
        val whatPercentOfTheFullOvertimeIsThis = (duration - minimumGap).toDouble() / totalTimeThatCanSpend

        return duration - (totalAddedWidth * whatPercentOfTheFullOvertimeIsThis).toInt()
    }

    /**
     * Returns the minutes added to lift short entries up to minimumGap, and the sum of the minutes
     * by which the other entries exceed minimumGap.
     */
    private fun getTotalOvertime(items: List<ScheduleEntry>): Pair<Int, Int> {
        var totalAddedWidth = 0
        var totalTimeThatCanSpend = 0

        for (item in items) {
            val duration = getDuration(item)

            if (duration >= minimumGap) {
                totalTimeThatCanSpend += duration - minimumGap

                continue
            }

            totalAddedWidth += minimumGap - duration
        }

        return Pair(totalAddedWidth, totalTimeThatCanSpend)
    }

    private fun getGuidelineForLabel(totalDuration: Int): Guideline {
        val start = Guideline(context)
        start.id = View.generateViewId()
        val layout = ConstraintLayout.LayoutParams(0, 0)
        // For example, a running total of 360 minutes gives 360 / 1440 = 0.25 of the container
        // width.
        layout.guidePercent = totalDuration.toFloat() / minutesInDay
        layout.orientation = ConstraintLayout.LayoutParams.VERTICAL

        start.layoutParams = layout

        return start
    }

    private fun getNewTextView(duration: Int, item: ScheduleEntry, index: Int, list: List<ScheduleEntry>): TextView {
            val valueTextView = TextView(context)
            // A zero width with weight equal to the adjusted duration makes the LinearLayout share
            // its width in proportion to minutes.
            val columnLayoutParams = LayoutParams(0.dpToPx(),
                LayoutParams.MATCH_PARENT,
                duration.toFloat())
            valueTextView.layoutParams = columnLayoutParams
            valueTextView.text = temperatureProvider.denormalize(item.temperature).toTemperatureString()
            valueTextView.gravity = Gravity.CENTER
            valueTextView.setTypeface(valueTextView.typeface, Typeface.BOLD)
            valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10F)
            valueTextView.setTextColor(Color.WHITE)

            valueTextView.setBackgroundAndDrawable(index, list)

            valueTextView.setOnClickListener {
                // The ViewModel is scoped to the activity, so the fragment opened by navigation
                // reads the same entry and index.
                val model = ViewModelProviders.of(activity).get(ScheduleViewModel::class.java)

                model.scheduleManageEntry = scheduleEntry
                model.currentItem = index

                getMainNavController(activity).navigate(R.id.scheduleRangeEditFragment)
            }

            return valueTextView
    }

    private fun TextView.setBackgroundAndDrawable(index: Int, list: List<ScheduleEntry>) {
        // A single entry is rounded on both sides, and otherwise the first segment is rounded on
        // the left, the last on the right, and the middle ones get a flat color.
        if (list.count() == 1) {
            background = getRoundedDrawable(R.drawable.primary_color_rounded_shape, index)
            return
        }

        when (index) {
            0 -> {
                background = getRoundedDrawable(R.drawable.left_corners_rounded, index)
            }
            list.count() - 1 -> {
                background = getRoundedDrawable(R.drawable.right_corners_rounded, index)
            }
            else -> {
                setBackgroundColor(getColor(index))
            }
        }
    }

    private fun getRoundedDrawable(drawableId: Int, index: Int): Drawable {
        val background = ContextCompat.getDrawable(context, drawableId)!!

        // Tints the shape with the alternating segment color.
        background.setColorFilter(getColor(index), PorterDuff.Mode.SRC_IN)

        return background
    }

    /**
     * Even indices get the darker color and odd ones the lighter, so neighboring segments differ.
     */
    private fun getColor(index: Int): Int = if (index % 2 == 0) TermaColors.scheduleDarker else TermaColors.scheduleLighter
}
