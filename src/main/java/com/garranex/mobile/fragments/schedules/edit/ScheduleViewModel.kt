/*
 * Holds the selections shared while editing a schedule: the chosen schedule, its definition, an
 * entry and a current item index. Each field starts null and has no logic, so readers must check
 * for null.
 */
package com.garranex.mobile.fragments.schedules.edit

import android.app.Application
import com.garranex.mobile.core.api.models.schedule.Schedule
import com.garranex.mobile.core.api.models.schedule.ScheduleManageEntry
import com.garranex.mobile.core.api.models.schedule.ScheduleManageModel
import com.garranex.mobile.view.components.TermaViewModel

class ScheduleViewModel(application: Application) : TermaViewModel(application) {

    var selectedSchedule: Schedule? = null
    var scheduleDefinition: ScheduleManageModel? = null
    var scheduleManageEntry: ScheduleManageEntry? = null

    var currentItem: Int? = null
}
