/*
 * Declares editing and query operations on the slot lists of a ScheduleManageModel:
 * manageEntryIndex picks one list, and the other index picks a slot in it. The add, remove and
 * range calls return the updated model.
 */
package com.garranex.mobile.core.services.schedules

import android.content.Context
import com.garranex.mobile.core.api.models.schedule.ScheduleEntry
import com.garranex.mobile.core.api.models.schedule.ScheduleManageModel

interface IScheduleManageService {
    fun addSlot(scheduleManage: ScheduleManageModel, manageEntryIndex: Int, currentItemIndex: Int, entry: ScheduleEntry): ScheduleManageModel
    fun removeSlot(scheduleManage: ScheduleManageModel, manageEntryIndex: Int, currentItemIndex: Int): ScheduleManageModel
    /**
     * In ScheduleManageService the Boolean is false when validation rejects the change, and
     * original then replaces the changed slot.
     */
    fun manageRangeSlots(ctx: Context, scheduleManage: ScheduleManageModel, manageEntryIndex: Int, changedSlotPosition: Int, original: ScheduleEntry, changedEntry: ScheduleEntry): Pair<ScheduleManageModel, Boolean>
    fun validateSlotRange(ctx: Context, entry: ScheduleEntry): Boolean
    fun showAddNewSlot(entries: List<ScheduleEntry>, currentSlotPosition: Int): Boolean
    fun showRemoveNewSlot(entries: List<ScheduleEntry>, currentSlotPosition: Int): Boolean
    fun getNewItemStartTime(scheduleManage: ScheduleManageModel, manageEntryIndex: Int, currentItemIndex: Int): ScheduleEntry
    fun getCount(scheduleManage: ScheduleManageModel, manageEntryIndex: Int): Int
}
