/*
 * Lets the user edit the time slots of one group of days from a shared schedule, one slot per
 * ViewPager page, and add, remove or change slots. The activity-scoped ScheduleViewModel holds the
 * group being edited (scheduleManageEntry) and the whole schedule (scheduleDefinition). Each edit
 * goes through IScheduleManageService, which returns an updated schedule. applyChanges stores that
 * schedule, rebuilds the pager and resets the add/remove buttons. Leaving the screen is blocked
 * while the validator reports errors.
 */
package com.garranex.mobile.fragments.schedules.edit.entry

import android.view.View
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.garranex.mobile.R
import com.garranex.mobile.getMainNavController
import com.garranex.mobile.core.api.models.schedule.ScheduleEntry
import com.garranex.mobile.core.api.models.schedule.ScheduleManageModel
import com.garranex.mobile.core.api.models.schedule.getScheduleDays
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.services.schedules.IScheduleManageService
import com.garranex.mobile.core.utils.dpToPx
import com.garranex.mobile.core.validators.schedules.ScheduleBaseValidator
import com.garranex.mobile.fragments.schedules.edit.ScheduleViewModel
import com.garranex.mobile.view.components.TermaFragment
import com.garranex.mobile.view.components.common.services.ToastService
import kotlinx.android.synthetic.main.fragment_schedule_range_edit.view.*
import org.kodein.di.Instance
import org.kodein.di.TT

class ScheduleRangeEditFragment : TermaFragment<ScheduleRangeEditFragment>() {
    override val viewIdentifier: Int = R.layout.fragment_schedule_range_edit
    override val className = ScheduleRangeEditFragment::class
    override val navigationId: Int? = R.id.scheduleFragment

    /**
     * Scoped to the activity rather than this fragment, so the fragment that opens this screen and
     * this one read and write the same schedule state.
     */
    private val viewModel: ScheduleViewModel by lazy {
        ViewModelProviders.of(activity!!).get(ScheduleViewModel::class.java)
    }

    /**
     * Resolved from the Kodein container through the type token class, so that class must stay
     * bound to an IScheduleManageService implementation.
     */
    private val managementService: IScheduleManageService by ServiceProvider.fetch.Instance(TT(ManagementServiceTypeReference()), null)

    override fun onVisibleToUser() {
        // With no group selected there is nothing to show, so the screen pops itself and skips all
        // view setup below.
        if (viewModel.scheduleManageEntry == null) {
            getMainNavController(requireActivity()).popBackStack()
            return
        }

        // Page fragments report edits through this shared static hook. Rebinding it each time the
        // screen becomes visible replaces any earlier handler, so edits reach this instance.
        OnScheduleItemChangeListener.onChangeAction = { position, original, changedEntry ->
            onItemChanged(position, original, changedEntry)
        }

        setNewAdapter(viewModel.scheduleManageEntry!!.entries, viewModel.currentItem)
        // 15 dp is converted to pixels, because pageMargin takes pixels.
        requireView().schedule_range_edit_view_pager.pageMargin = dpToPx(15)
        requireView().schedule_range_edit_view_pager.addOnPageChangeListener(onScheduleSlotChangeListener)
        requireView().days_label.text = localizationProvider.translate(context!!, "${viewModel.scheduleManageEntry!!.stringResourceName}_long")
        requireView().schedule_range_edit_back_button.setOnClickListener{ goBack() }
        requireView().schedule_range_pager_indicator.setupWithViewPager(requireView().schedule_range_edit_view_pager)

        requireView().add_new_range.setOnClickListener { addNewItem() }
        requireView().remove_new_range.setOnClickListener { removeItem() }


        // Without a current item the buttons keep their layout defaults until a page is selected
        // or a change is applied.
        if (viewModel.currentItem != null) {
            requireView().add_new_range.visibility = if (managementService.showAddNewSlot(viewModel.scheduleManageEntry!!.entries, viewModel.currentItem!!)) View.VISIBLE else View.GONE
            requireView().remove_new_range.visibility = if (managementService.showRemoveNewSlot(viewModel.scheduleManageEntry!!.entries, viewModel.currentItem!!)) View.VISIBLE else View.GONE
        }
    }

    /**
     * Returns true in every case, so whether the screen closes depends only on the validation in
     * goBack.
     */
    override fun onBackPressed(): Boolean {
        goBack()
        return true
    }

    private fun goBack() {
        logger.debug("goBack...")
        if (validateOnExit()) {
            getMainNavController(requireActivity()).popBackStack()
        }
    }

    /**
     * Validates the schedule type and days of the whole schedule, not just this group. A null
     * scheduleDefinition passes.
     */
    private fun validateOnExit(): Boolean {
        logger.debug("validateOnExit...")

        with (viewModel.scheduleDefinition) {
            if (this != null) {
                val validationErrors = ScheduleBaseValidator().validate(this.scheduleType, this.getScheduleDays())

                if (validationErrors.any()) {
                    if (validationErrors.isNotEmpty()) {
                        // distinct() drops repeated string resource ids, so each different error
                        // is shown as one toast.
                        validationErrors.distinct().forEach {
                            var message = context!!.getString(it)
                            logger.debug("Schedule error: $message")
                            ToastService.toast(context!!, message)
                        }
                    }

                    return false
                }
            }
        }

        return true
    }

    private fun addNewItem() {
        // Finds the group by equality within the schedule's entries. The same index is then used
        // to read the updated schedule and to pass to the service.
        val indexOfManageModel = viewModel.scheduleDefinition!!.entries.indexOf(viewModel.scheduleManageEntry)
        val selectedPosition = requireView().schedule_range_edit_view_pager.currentItem
        val entriesCount = managementService.getCount(viewModel.scheduleDefinition!!, indexOfManageModel)
        val entry = managementService.getNewItemStartTime(viewModel.scheduleDefinition!!, indexOfManageModel, selectedPosition)
                .copy()

        logger.debug("Trying to create entry from (${entry.from} - ${entry.to})")

        // The second argument is true only when the group currently has exactly one slot.
        val newEntryFragment = ScheduleNewEntryFragment(entry, entriesCount == 1)
        // The schedule changes only when the dialog saves. The pager then moves to the page after
        // the one selected when the dialog opened, e.g. from page 0 to page 1.
        newEntryFragment.onSave = {
            logger.debug("Create new entry as (${it.from} - ${it.to})")

            val updatedSchedule = managementService.addSlot(viewModel.scheduleDefinition!!, indexOfManageModel, selectedPosition, it)
            applyChanges(updatedSchedule, indexOfManageModel, selectedPosition + 1)
        }
        newEntryFragment.show(activity!!.supportFragmentManager, ScheduleNewEntryFragment::class.qualifiedName)
    }

    private fun removeItem() {
        val indexOfManageModel = viewModel.scheduleDefinition!!.entries.indexOf(viewModel.scheduleManageEntry)
        val selectedPosition = requireView().schedule_range_edit_view_pager.currentItem
        val updatedSchedule = managementService.removeSlot(viewModel.scheduleDefinition!!, indexOfManageModel, selectedPosition)

        // After a removal the pager always goes back to the first page, whichever page was
        // removed.
        applyChanges(updatedSchedule, indexOfManageModel, 0)
    }

    private fun setNewAdapter(
            manageEntries: List<ScheduleEntry>,
            currentPosition: Int? = null) {
        // The adapter is replaced with a new one over the given list, so the pages always come
        // from the latest entries.
        requireView().schedule_range_edit_view_pager.adapter = ScheduleRangeAdapter(childFragmentManager, manageEntries)

        // A null position leaves the pager wherever the new adapter puts it.
        if (currentPosition != null) {
            logger.debug("Schedule change detected for position update (${requireView().schedule_range_edit_view_pager.currentItem}) -> $currentPosition")
            requireView().schedule_range_edit_view_pager.currentItem = currentPosition
        }
    }

    private fun onItemChanged(
            position: Int,
            original: ScheduleEntry,
            changedEntry: ScheduleEntry) {
        logger.debug("Schedule(onChangeAction) position($position) - $changedEntry")

        val indexOfManageModel = viewModel.scheduleDefinition!!.entries.indexOf(viewModel.scheduleManageEntry)
        val (updatedSchedule, success) = managementService.manageRangeSlots(
                context!!,
                viewModel.scheduleDefinition!!,
                indexOfManageModel,
                position,
                original,
                changedEntry)

        // Looks the changed entry up in the updated group so the pager can follow it to its new
        // index.
        val selectedPosition = updatedSchedule.entries[indexOfManageModel].entries.indexOf(changedEntry)
        logger.debug("Schedule(onChangeAction) position($position) - success:$success) - selectedPosition: $selectedPosition position: $position")
        // On success the pager jumps to the changed entry's index in the updated group, e.g. 2. On
        // failure it stays on the page the edit came from.
        applyChanges(updatedSchedule, indexOfManageModel, if (!success) position else selectedPosition)

        logger.debug("Schedule(onChangeAction) position($position) - $changedEntry, done")
    }

    private fun applyChanges(
            updatedSchedule: ScheduleManageModel,
            indexOfManageModel: Int,
            selectedPosition: Int) {
        // The schedule is stored before the pager is rebuilt, so later edits and validation use
        // the updated definition.
        viewModel.scheduleDefinition = updatedSchedule

        val entries = updatedSchedule.entries[indexOfManageModel].entries
        setNewAdapter(entries, selectedPosition)

        // Button visibility is based on the new entry list and the page just selected, so it
        // matches the rebuilt pager.
        requireView().remove_new_range.visibility = if (managementService.showRemoveNewSlot(entries, selectedPosition)) View.VISIBLE else View.GONE
        requireView().add_new_range.visibility = if (managementService.showAddNewSlot(entries, selectedPosition)) View.VISIBLE else View.GONE
    }

    private val onScheduleSlotChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) { }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { }

        // Swiping to another page decides which of the add and remove buttons to show from
        // scheduleManageEntry's entries and the new page index.
        override fun onPageSelected(position: Int) {
            requireView().add_new_range.visibility = if (managementService.showAddNewSlot(viewModel.scheduleManageEntry!!.entries, position)) View.VISIBLE else View.GONE
            requireView().remove_new_range.visibility = if (managementService.showRemoveNewSlot(viewModel.scheduleManageEntry!!.entries, position)) View.VISIBLE else View.GONE
        }
    }
}
