/*
 * Selects which header, hint and save label the name dialog shows.
 */
package com.garranex.mobile.fragments.schedules.edit

enum class ScheduleEditNameDialogType {
    Default,
    NewSchedule,
    UpdateScheduleName,
    UpdateZoneName,
    UpdateDeviceName
}
