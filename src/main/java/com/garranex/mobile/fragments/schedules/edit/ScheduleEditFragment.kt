/*
 * Lets the user edit a house schedule's name, type and day ranges, then sends the update to the
 * server. The working copy lives in the activity-scoped ScheduleViewModel as scheduleDefinition,
 * while selectedSchedule holds the saved version. hasChanged compares the two: the back path uses
 * it to decide whether to ask for confirmation, and saveChanges uses it to decide whether to send
 * anything. onVisibleToUser must run before the listeners fire, because every other method reads
 * scheduleDefinition with !!. After a save succeeds, the working copy is rebuilt from the server's
 * reply.
 */
package com.garranex.mobile.fragments.schedules.edit

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import com.garranex.mobile.R
import com.garranex.mobile.getMainNavController
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.internal.requests.house.modifications.schedule.ScheduleUpdateChangesRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.schedule.ScheduleUpdateRequest
import com.garranex.mobile.core.api.models.schedule.ScheduleTypesDefinitions
import com.garranex.mobile.core.api.models.schedule.changeType
import com.garranex.mobile.core.api.models.schedule.getScheduleDays
import com.garranex.mobile.core.api.models.schedule.translationLabel
import com.garranex.mobile.core.api.models.schedule.toManageModel
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.utils.InputValidators
import com.garranex.mobile.core.validators.IValidator
import com.garranex.mobile.fragments.schedules.edit.entry.ScheduleRange
import com.garranex.mobile.view.components.TermaFragment
import com.garranex.mobile.view.components.common.onCallback
import com.garranex.mobile.view.components.common.services.ToastService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.kodein.di.CompositeTypeToken
import org.kodein.di.Instance
import org.kodein.di.TT
import org.kodein.di.TypeToken

class ScheduleEditFragment : TermaFragment<ScheduleEditFragment>() {

    override val viewIdentifier: Int = R.layout.fragment_schedule_edit
    override val className = ScheduleEditFragment::class
    override val navigationId = R.id.scheduleFragment

    // Resolved from the shared container as IValidator<ScheduleUpdateRequest>
    @Suppress("UNCHECKED_CAST")
    private val scheduleUpdateValidator: IValidator<ScheduleUpdateRequest> by ServiceProvider.fetch.Instance(
        CompositeTypeToken(
            TT(IValidator::class.java) as TypeToken<IValidator<ScheduleUpdateRequest>>,
            TT(ScheduleUpdateRequest::class.java)
        )
    )

    /**
     * Scoped to the activity rather than the fragment, so the working copy outlives this
     * fragment's view and is shared with any other fragment of the activity that requests
     * ScheduleViewModel.
     */
    internal val viewModel by lazy { ViewModelProviders.of(activity!!)[ScheduleViewModel::class.java] }
    /**
     * Looked up in the activity's layout, not this fragment's view, and only on first use, which
     * is the first save that reaches the network step.
     */
    private val progressOverlayReference by lazy { activity!!.findViewById<View>(R.id.progress_overlay) }

    override fun onVisibleToUser() {

        // The working copy is built only when empty, so coming back to this screen keeps unsaved
        // edits. goBack clears it, so the next visit starts again from selectedSchedule, or from
        // the default definition when no schedule is selected.
        if (viewModel.scheduleDefinition == null) {
            viewModel.scheduleDefinition = viewModel.selectedSchedule?.toManageModel()
                    ?: ScheduleTypesDefinitions.default
        }

        setScheduleValues()
        setButtonsListeners()
    }

    /**
     * Returning true means back is always handled here, either by leaving at once or by the
     * confirmation dialog.
     */
    override fun onBackPressed(): Boolean {

        backFromSchedule()

        return true
    }

    private fun setButtonsListeners() {
        val view = requireView()
        view.findViewById<TextView>(R.id.schedule_edit_back_button).setOnClickListener { backFromSchedule() }

        setEditNameListener()
        setEditTypeListener()

        view.findViewById<Button>(R.id.save_button).setOnClickListener { saveChanges() }
    }

    private fun backFromSchedule() {
        logger.debug("Back from schedule....")

        // Built the same way saveChanges builds its request, so hasChanged compares like with
        // like.
        val requestData =
            ScheduleUpdateChangesRequest(viewModel.scheduleDefinition!!.name, viewModel.scheduleDefinition!!.scheduleType, viewModel.scheduleDefinition!!.getScheduleDays())

        if (hasChanged(requestData)) {
            val builder = AlertDialog.Builder(requireContext())

            // Looper.prepare gives this thread a message queue so the dialog can be built and
            // shown here, and Looper.loop keeps the thread delivering the dialog's button clicks
            // until the dialog is dismissed.
            object : Thread() {
                override fun run() {
                    Looper.prepare()

                    builder.setMessage(getString(R.string.schedule_waiting_changes))
                    builder.create()

                    builder.setNegativeButton(getString(R.string.general_no)) { _, _ ->
                        logger.debug("Back from schedule, ignore....")
                        // Navigation belongs to the main thread, not to this dialog's thread.
                        requireActivity().runOnUiThread { this@ScheduleEditFragment.goBack() }
                    }

                    builder.setPositiveButton(getString(R.string.general_yes)) { _, _ ->
                        logger.debug("Back from schedule, save....")
                        saveChanges()
                    }
                    builder.setOnDismissListener { Looper.myLooper()?.quit() }
                    builder.show()

                    Looper.loop()
                }
            }.start()
        } else {
            logger.debug("Back from schedule, no changes....")
            goBack()
        }
    }

    internal fun goBack() {
        viewModel.scheduleDefinition = null
        getMainNavController(activity!!).popBackStack()
    }

    private fun setEditTypeListener() {
        requireView().findViewById<TextView>(R.id.schedule_edit_select_days).setOnClickListener {
            // The dialog opens on the current type, and onSave receives the chosen type. The
            // working copy is converted with changeType. If the working copy is null, the copy is
            // rebuilt from selectedSchedule with that type. Otherwise the first predefined
            // definition with that type is used, and first throws if no definition matches.
            val dialog = ScheduleEditTypeDialog(viewModel.scheduleDefinition!!.scheduleType).apply {
                this.onSave = {

                    val type = viewModel.scheduleDefinition?.changeType(it)
                            ?: viewModel.selectedSchedule?.toManageModel(it)
                            ?: ScheduleTypesDefinitions.definitions.first { definition -> definition.scheduleType == it }

                    viewModel.scheduleDefinition = type
                    setScheduleValues()
                }
            }

            dialog.show(childFragmentManager, this@ScheduleEditFragment.className.qualifiedName)
        }
    }

    private fun setEditNameListener() {
        requireView().findViewById<TextView>(R.id.schedule_edit_schedule_name).setOnClickListener {
            // The bounds 3 and 30 are the same minimum and maximum that the onSave check and
            // saveChanges pass to requiredLength.
            val dialog =
                ScheduleEditNameDialog(viewModel.scheduleDefinition!!.name, 3, 30, ScheduleEditNameDialogType.UpdateScheduleName)
            dialog.onSave = {
                if (InputValidators.requiredLength(requireContext(), it, R.string.schedule_edit_name, 3, 30, true)) {
                    // The comparison ignores case and covers every schedule of the current house.
                    // For example, "Night" is rejected when the house already has "night", and the
                    // dialog then stays open.
                    if (stateViewModel.currentHouse.value!!.schedules.any {schedule -> schedule.name.equals(it, true)}) {
                        ToastService.toast(context!!, getString(R.string.schedule_update_fail_not_unique))
                    } else {
                        // Only the name changes here, so the label is set directly instead of
                        // redrawing the ranges through setScheduleValues.
                        viewModel.scheduleDefinition?.name = it
                        requireView().findViewById<TextView>(R.id.schedule_edit_schedule_name).text = it
                        dialog.close()
                    }
                }
            }

            dialog.show(childFragmentManager, this@ScheduleEditFragment.className.qualifiedName)
        }
    }

    /**
     * Refreshes the name, the translated type label and the day ranges from the working copy. It
     * is called on first show, after a type change and after a successful save.
     */
    internal fun setScheduleValues() {
        requireView().findViewById<TextView>(R.id.schedule_edit_schedule_name).text = viewModel.scheduleDefinition!!.name
        requireView().findViewById<TextView>(R.id.schedule_edit_select_days).text = getString(viewModel.scheduleDefinition!!.scheduleType.translationLabel)

        drawRanges()
    }

    private fun drawRanges() {
        // The container is emptied first so that repeated calls do not stack duplicate range
        // views.
        requireView().findViewById<LinearLayout>(R.id.schedule_container).removeAllViews()

        viewModel.scheduleDefinition!!.entries.forEach {
            requireView().findViewById<LinearLayout>(R.id.schedule_container).addView(ScheduleRange(requireActivity(), context!!, it))
        }
    }

    internal fun saveChanges() {
        logger.debug("Sending update request....")

        val updatedSchedule = viewModel.scheduleDefinition!!

        val request =
            ScheduleUpdateChangesRequest(updatedSchedule.name, updatedSchedule.scheduleType, updatedSchedule.getScheduleDays())

        // The request is addressed by the saved name in selectedSchedule, because the working copy
        // may carry a new name.
        val updateRequest =
            ScheduleUpdateRequest(stateViewModel.currentHouse.value!!.identifier, viewModel.selectedSchedule!!.name, request)

        // When nothing differs from the saved version, nothing is sent and no toast is shown.
        if (hasChanged(request)) {

            logger.debug("Sending update request, validation $request....")

            uiScope.launch {
                // Two checks must both pass before sending: the injected validator checks the
                // whole request, then the name length must be between 3 and 30.
                if (scheduleUpdateValidator.validate(this@ScheduleEditFragment.context!!, updateRequest)) {

                    if (InputValidators.requiredLength(requireContext(), request.name, R.string.schedule_edit_name, 3, 30, true)) {

                        progressOverlayReference.onCallback {
                            try {

                                logger.debug("Sending update request, sending....")

                                val updated = GarraNexClient.houseService.updateHouseSchedule(updateRequest)

                                // Results are applied on the main dispatcher because they touch
                                // views and the view model.
                                withContext(Dispatchers.Main) {
                                    if (updated != null) {

                                        logger.debug("Sending update request, refreshing....")

                                        // The reply is searched by the new name. If it has no
                                        // match, first throws, and the catch below turns that into
                                        // the failure toast.
                                        val model = updated.schedules.first { schedule -> schedule.name == updatedSchedule.name }
                                        viewModel.selectedSchedule = model
                                        // The server's version becomes the new baseline, so
                                        // hasChanged returns false until the user edits again.
                                        viewModel.scheduleDefinition = viewModel.selectedSchedule?.toManageModel()
                                                ?: ScheduleTypesDefinitions.default

                                        setScheduleValues()
                                        ToastService.toast(getString(R.string.schedule_update_success))
                                    } else {
                                        ToastService.toast(getString(R.string.schedule_update_fail))
                                    }
                                }
                            } catch (ex: Throwable) {
                                withContext(Dispatchers.Main) {
                                    ToastService.toast(context!!, getString(R.string.schedule_update_fail))
                                }
                            }
                        }
                    }
                }
            }
        } else {
            logger.debug("Sending update request, skipping nothing changed...")
        }
    }

    private fun hasChanged(updateRequest: ScheduleUpdateChangesRequest): Boolean {
        // The baseline uses the saved schedule's days as stored, while the other side uses
        // getScheduleDays() of the working copy.
        val request =
            ScheduleUpdateChangesRequest(viewModel.selectedSchedule!!.name, viewModel.selectedSchedule!!.scheduleType, viewModel.selectedSchedule!!.days)

        logger.debug("Comparing schedule request - are equal: ${request == updateRequest}")

        // True when the two requests are not equal. For example, renaming "Morning" to "Evening"
        // with the same type and days returns true, so back asks for confirmation and save sends
        // the request.
        return request != updateRequest
    }
}
