/*
 * Feeds a view pager from a fixed list of schedule entries, creating for each position a new
 * ScheduleEntryFragment from that entry and its index, and reporting the list size as the page
 * count.
 */
package com.garranex.mobile.fragments.schedules.edit.entry

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.garranex.mobile.core.api.models.schedule.ScheduleEntry

class ScheduleRangeAdapter(fragmentManager: FragmentManager, private val items: List<ScheduleEntry>)
    : FragmentStatePagerAdapter(fragmentManager) {

    override fun getItem(position: Int): Fragment {
            return ScheduleEntryFragment(items[position], position)
    }

    override fun getCount(): Int = items.count()
}
