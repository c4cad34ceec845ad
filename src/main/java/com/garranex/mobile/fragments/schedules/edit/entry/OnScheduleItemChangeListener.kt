/*
 * Holds one shared callback that entry editors call with an index, the old entry and the new
 * entry.
 */
package com.garranex.mobile.fragments.schedules.edit.entry

import com.garranex.mobile.core.api.models.schedule.ScheduleEntry

object OnScheduleItemChangeListener {

    var onChangeAction: (idx:Int, old: ScheduleEntry, new: ScheduleEntry) -> Unit = { _, _, _ -> run {} };

}
