package com.garranex.mobile.core.services.schedules

import com.garranex.mobile.core.validators.schedules.ScheduleBaseValidator
import android.content.Context
import com.garranex.mobile.R
import com.garranex.mobile.core.api.models.schedule.ScheduleEntry
import com.garranex.mobile.core.api.models.schedule.ScheduleEntryOptions
import com.garranex.mobile.core.api.models.schedule.ScheduleManageEntry
import com.garranex.mobile.core.api.models.schedule.ScheduleManageModel
import com.garranex.mobile.core.api.models.schedule.ScheduleTime
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import com.garranex.mobile.view.components.common.services.ToastService

class ScheduleManageService : IScheduleManageService {
    private var logger: ILogger = ServiceProvider.getLogger(ScheduleManageService::class)

    override fun addSlot(scheduleManage: ScheduleManageModel, manageEntryIndex: Int, currentItemIndex: Int, entry: ScheduleEntry): ScheduleManageModel {
        val result = scheduleManage.copy()
        val manageEntry = result.entries[manageEntryIndex]
        logger.debug("Add slot(${manageEntryIndex + 1}) ${entry.from}-${entry.to}")

        // The new slot is added before the scan, so the exact-match branch below skips it.
        manageEntry.entries.add(entry)

        // handle remove old slot or adjust
        val invalidSlots = mutableListOf<ScheduleEntry>()
        manageEntry.entries.forEach { i ->
            if (i.from.toSpan() == entry.from.toSpan() && i.to.toSpan() == entry.to.toSpan()) {
                logger.debug("Ignored ${entry.from}-${entry.to}")
            } else {
                logger.debug("Checking ref ${entry.from}-${entry.to}) ${i.from}-${i.to}")
                val entryStartSpan = entry.from.toSpan()
                val entryEndSpan = entry.to.toSpan()
                // Slots lying inside the new one are dropped; a slot that overlaps it partly
                // starts again at the new slot's end, e.g. new 08:00-10:00 turns 09:00-12:00 into
                // 10:00-12:00. A slot that ends up with its start after its end is removed by
                // orderSlots.
                if (i.from.toSpan() >= entry.from.toSpan() && i.to.toSpan() <= entry.to.toSpan()) {
                    logger.debug("Delete ${i.from}-${i.to}")
                    invalidSlots.add(i)
                } else if (i.from.toSpan() < entryEndSpan && i.to.toSpan() > entryStartSpan) {
                    logger.debug("Update ${i.from}-${i.to} => ${entry.to}-${i.to}")
                    i.from = entry.to
                }
            }
        }

        // Removal waits until the scan is done, since removing inside forEach would throw
        // ConcurrentModificationException.
        invalidSlots.forEach { i ->
            manageEntry.entries.remove(i)
        }

        // Slots with equal from/to spans collapse to the first one listed before ordering.
        logger.debug("Current entries ${manageEntry.entries.size}, deleted: ${invalidSlots.size} distinct one: ${manageEntry.entries.distinctBy { it.from.toSpan() to it.to.toSpan() }.size}")

        result.entries[manageEntryIndex].entries = orderSlots(
            manageEntry.entries.distinctBy { it.from.toSpan() to it.to.toSpan() }.toMutableList()
        )
        return result
    }

    override fun removeSlot(scheduleManage: ScheduleManageModel, manageEntryIndex: Int, currentItemIndex: Int): ScheduleManageModel {
        val result = scheduleManage.copy()
        val manageEntry = result.entries[manageEntryIndex]

        // A day always keeps at least one slot.
        if (manageEntry.entries.size == 1) {
            logger.debug("Remove slot skipped, just one left...")
            return result
        }

        if (!manageEntry.entries.any()) {
            return result
        }

        // currentItemIndex must be a valid index, otherwise this throws.
        val deletedEntry = manageEntry.entries[currentItemIndex]
        // The removed slot's time is handed to a neighbour so no gap is left. The first slot gives
        // it to the next one, which then starts at min; any other gives it to the previous one,
        // e.g. removing 09:00-12:00 after 06:00-09:00 gives 06:00-12:00.
        if (currentItemIndex == 0) {
            // first element: the next one becomes the start of the day
            if (manageEntry.entries.size > 1) {
                val nextEntry = manageEntry.entries[currentItemIndex + 1]
                logger.debug("Change slot(from: ${ScheduleTime.Constants.min}): $nextEntry")
                nextEntry.from = ScheduleTime.Constants.min
            }
        } else {
            // get previous entry and make it to == current entry to
            val previousEntry = manageEntry.entries[currentItemIndex - 1]
            // then change previousEntry.to = currentEntry.to
            logger.debug("Change slot(from: ${deletedEntry.to}): $previousEntry")
            previousEntry.to = deletedEntry.to
        }

        // then remove the entry
        logger.debug("Removing slot: $deletedEntry")
        manageEntry.entries.removeAt(currentItemIndex)

        // always keep it ordered once removed
        manageEntry.entries = manageEntry.entries.sortedBy { it.from.toSpan() }.toMutableList()

        return result
    }


    // adjust the following slots to the changed one, then handle overlapping after the slot changes
    override fun manageRangeSlots(ctx: Context,
                                  scheduleManage: ScheduleManageModel, manageEntryIndex: Int, changedSlotPosition: Int, original: ScheduleEntry, changedEntry: ScheduleEntry): Pair<ScheduleManageModel, Boolean> {

        val result = scheduleManage.copy()
        val manageEntry = result.entries[manageEntryIndex]
        logger.debug("Update slot($changedSlotPosition) ${original.from}-${original.to} => ${changedEntry.from}-${changedEntry.to}")

        // Validations
        val rangeSlot = this.validateSlotRange(ctx, changedEntry)

        // Only update if the range is valid and the day limit is not reached
        if (rangeSlot && this.validateLastSlotRange(ctx, manageEntry)) {
            // The else branch is reached only when the span is unchanged and the temperature
            // differs.
            if (original.from.toSpan() != changedEntry.from.toSpan() || original.to.toSpan() != changedEntry.to.toSpan() || original.temperature == changedEntry.temperature) {
                // Adjust others always based on the new to/from range
                // It'll always ignore the previous one
                val invalidSlotsRange = mutableListOf<ScheduleEntry>()
                // Only slots after the changed one are checked. Slots inside the new range are
                // removed. The first other slot that does not start exactly at the new end takes
                // the new end as its start, e.g. a change to 08:00-11:00 turns 10:00-13:00 into
                // 11:00-13:00. A slot already starting at the new end is left as it is and the
                // scan stops there.
                for (i in changedSlotPosition + 1 until manageEntry.entries.size) {
                    val currentEntry = manageEntry.entries[i]
                    logger.debug("Checking slot($i ref ${changedEntry.from}-${changedEntry.to}) ${currentEntry.from}-${currentEntry.to}")

                    val entryEndSpan = changedEntry.to.toSpan()
                    if (currentEntry.from.toSpan() >= changedEntry.from.toSpan() && currentEntry.to.toSpan() <= changedEntry.to.toSpan()) {
                        logger.debug("Delete slot($i) ${currentEntry.from}-${currentEntry.to}")
                        invalidSlotsRange.add(currentEntry)
                    } else if (currentEntry.from.toSpan() > entryEndSpan || currentEntry.from.toSpan() < entryEndSpan) {
                        logger.debug("Update slot($i) ${currentEntry.from}-${currentEntry.to} => ${changedEntry.to}-${currentEntry.to}")
                        manageEntry.entries[i].from = changedEntry.to
                        break // only the first following slot is adjusted
                    } else {
                        break // already starts at the new end
                    }
                }
                // Removing inside the index loop would shift the indices still to be visited.
                invalidSlotsRange.forEach { i ->
                    manageEntry.entries.remove(i)
                }

                // keep it end of the day, make sure there is no gap at the end
                val endItem = manageEntry.entries.last().copy()
                if (endItem.to.toSpan() < ScheduleTime.Constants.max.toSpan()) {
                    endItem.from = endItem.to
                    endItem.to = ScheduleTime.Constants.max
                    logger.debug("Update slot(end-gap) adding ${endItem.from}-${endItem.to}")
                    manageEntry.entries.add(endItem)
                }
            } else {
                logger.debug("Update slot($changedSlotPosition) ignored only temperature changed")
            }

            // always call ordering
            result.entries[manageEntryIndex].entries = orderSlots(manageEntry.entries)


            return Pair(result, true)
        }

        // reset changes
        manageEntry.entries.removeAt(changedSlotPosition)
        manageEntry.entries.add(original)
        manageEntry.entries = manageEntry.entries.sortedBy { it.from.toSpan() }.toMutableList()

        // return with the original slot restored
        return Pair(result, false)
    }

    // logic to show/hide adding slot
    override fun showAddNewSlot(entries: List<ScheduleEntry>, currentSlotPosition: Int): Boolean {
        // check if currentSlot is selected or not
        if (currentSlotPosition < 0) {
            // hide if no slot is selected
            return false
        }

        // check if already up to 6
        val itemsSize = entries.size
        // With the last slot selected, adding is allowed only when it is the only slot; otherwise
        // the cap is 6, e.g. 6 slots with index 2 selected gives false.
        if (currentSlotPosition == entries.size - 1) {
            // current selected is the last item: able to add only if it is the only item
            return entries.size == 1
        } else {
            // then only able to add if there are fewer than 6
            return itemsSize < ScheduleBaseValidator.MaxDaySlotCount
        }

    }

    // logic to show/hide remove slot
    override fun showRemoveNewSlot(entries: List<ScheduleEntry>, currentSlotPosition: Int): Boolean {
        // Show it when there are always more than 1 entries
        if (currentSlotPosition < 0) {
            // hide if no slot is selected
            return false
        }

        // This matches removeSlot, which never removes the last remaining slot.
        return entries.size > 1;
    }

    override fun getNewItemStartTime(
        scheduleManage: ScheduleManageModel, manageEntryIndex: Int, currentItemIndex: Int): ScheduleEntry {
        val result = scheduleManage.copy()
        val manageEntry = result.entries[manageEntryIndex]
        // get current slot
        return manageEntry.entries[currentItemIndex]
    }

    override fun getCount(scheduleManage: ScheduleManageModel, manageEntryIndex: Int): Int {
        val result = scheduleManage.copy()
        val manageEntry = result.entries[manageEntryIndex]
        return manageEntry.entries.size
    }


    /**
     * A slot is valid only inside min..max with to strictly after from. Every invalid slot also
     * raises a toast.
     */
    override fun validateSlotRange(ctx: Context, entry: ScheduleEntry): Boolean {
        // Validate range with from/to
        if (entry.from.toSpan() >= ScheduleTime.Constants.min.toSpan() && entry.to.toSpan() <= ScheduleTime.Constants.max.toSpan()) {
            if (entry.to.toSpan() != entry.from.toSpan()) {
                if (entry.to.toSpan() > entry.from.toSpan()) {
                    return true
                }
            }
        }

        logger.debug("invalid slot: $entry")
        ToastService.toast(ctx, ctx.getString(R.string.validation_error_slot_end_should_be_greater_than_from))

        return false
    }

    /**
     * Days with fewer than 6 slots always pass. With 6, the latest-ending slot must reach max.
     */
    private fun validateLastSlotRange(ctx: Context, manageEntry: ScheduleManageEntry): Boolean {
        // with 6 slots the latest one has to reach the end of the day
        if (manageEntry.entries.size == ScheduleBaseValidator.MaxDaySlotCount) {
            val clonedArray = manageEntry.entries.map {
                it.copy()
            }
            val lastSlot = clonedArray.maxByOrNull { it.to.toSpan() }
            if (lastSlot != null && lastSlot.to.toSpan() < ScheduleTime.Constants.max.toSpan()) {
                logger.debug("invalid last slot: $lastSlot")
                ToastService.toast(ctx, ctx.getString(R.string.validation_error_schedule_day_limit_reached))
                return false
            }

        }
        return true
    }

    /**
     * Returns copies sorted by start, without slots whose end is not after their start. On any
     * exception it falls back to one slot from min to max.
     */
    private fun orderSlots(allEntries: MutableList<ScheduleEntry>): MutableList<ScheduleEntry> {
        // sort, copy and drop empty or inverted slots
        return try {
            val cloned =
                allEntries.sortedBy { it.from.toSpan() }.mapTo(
                    mutableListOf()
                ) {
                    it.copy()
                }

            cloned.filter { it.from.toSpan() < it.to.toSpan() && it.from != it.to }
                .sortedBy { it.from.toSpan() }.toMutableList()
        } catch (ex: Throwable) {
            logger.debug("Failed to handle slot sorts...")
            mutableListOf(
                ScheduleEntry(
                294.15, ScheduleTime.Constants.min, ScheduleTime.Constants.max, ScheduleEntryOptions(false)))
        }
    }
}
