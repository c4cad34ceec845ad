/*
 * Shows a house's schedules as a list and lets the user create, edit, delete or, when a zone name
 * is passed in the arguments, assign a schedule to that zone. The house comes from
 * stateViewModel.currentHouse, which is observed while the fragment is visible; each emission
 * rebinds the click listeners and rebuilds the list adapter. Create, delete and zone-assign calls
 * run in uiScope coroutines through GarraNexClient.houseService inside onCallback with the
 * progress overlay, then switch to the main thread to touch views. The zoneName and
 * selectedSchedule fields are shared between the click handlers, and the activity-scoped
 * ScheduleViewModel carries the chosen schedule to the edit screen.
 */
package com.garranex.mobile.fragments.schedules

import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.garranex.mobile.R
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.internal.requests.house.modifications.schedule.ScheduleCreateRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.schedule.ScheduleDeleteRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.schedule.ScheduleZoneAddRequest
import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.api.models.house.extensions.findZone
import com.garranex.mobile.core.api.models.house.extensions.sortScheduleByName
import com.garranex.mobile.core.api.models.schedule.Schedule
import com.garranex.mobile.core.api.models.schedule.ScheduleType
import com.garranex.mobile.core.api.models.schedule.createDefaultNewSchedule
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.utils.InputValidators
import com.garranex.mobile.core.validators.IValidator
import com.garranex.mobile.fragments.PromptDialogFragment
import com.garranex.mobile.fragments.schedules.edit.ScheduleEditNameDialog
import com.garranex.mobile.fragments.schedules.edit.ScheduleEditNameDialogType
import com.garranex.mobile.fragments.schedules.edit.ScheduleViewModel
import com.garranex.mobile.getMainNavController
import com.garranex.mobile.view.components.AnimationHelper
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

class ScheduleFragment : TermaFragment<ScheduleFragment>() {
    override val viewIdentifier = R.layout.fragment_schedule

    override val className = ScheduleFragment::class

    override val navigationId: Int? = R.id.scheduleFragment

    /**
     * Scoped to the activity, not the fragment, so any fragment of the same activity that asks for
     * ScheduleViewModel gets this instance and sees the selectedSchedule set here.
     */
    private val viewModel: ScheduleViewModel by lazy {
        ViewModelProviders.of(this.requireActivity()).get(ScheduleViewModel::class.java)
    }

    /**
     * The overlay is in the activity's layout, not this fragment's view, so it is looked up
     * through requireActivity().
     */
    private val progressOverlayReference: View by lazy { requireActivity().findViewById<View>(R.id.progress_overlay) }

    /**
     * In zone mode this starts as the zone's current schedule and sets the highlighted row; after
     * a tap it holds the tapped schedule for the dialog callbacks.
     */
    private var selectedSchedule: Schedule? = null

    // Resolved from the DI container as IValidator<ScheduleCreateRequest>
    @Suppress("UNCHECKED_CAST")
    private val validator: IValidator<ScheduleCreateRequest> by ServiceProvider.fetch.Instance(
        CompositeTypeToken(
            TT(IValidator::class.java),
            TT(ScheduleCreateRequest::class.java)
        ) as TypeToken<IValidator<ScheduleCreateRequest>>
    )

    /**
     * Set while a create request is in flight, so that further save taps in the name dialog are
     * ignored until the finally block clears it.
     */
    private var pendingNameCallback = false
    private var zoneName: String? = null

    /**
     * Runs on every currentHouse emission, so the add button always captures the latest house and
     * the list shows its latest schedules.
     */
    private val observer: Observer<HouseModel?> = Observer {
        bindButtons(it)
        setNewAdapter(it)
    }

    /**
     * The zone name decides the mode: present means "pick a schedule for this zone", absent or
     * empty means plain schedule management with the shared selection cleared.
     */
    override fun onVisibleToUser() {
        this.zoneName = arguments?.getString(ZoneNameArgument)

        logger.debug("loading(zone - ${zoneName})")

        if (!this.zoneName.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.schedules_header)
                .setText(getString(R.string.schedules_select_schedule_for, this.zoneName))
            this.selectedSchedule = stateViewModel.currentHouse.value?.findZone(this.zoneName!!)?.schedule
            logger.debug("loading(selected 2 set: ${viewModel.selectedSchedule?.name})")
        } else {
            logger.debug("loading(selected 2 clear: ${viewModel.selectedSchedule?.name})")
            viewModel.selectedSchedule = null
        }

        logger.debug("loading(selected - ${viewModel.scheduleDefinition})")
        // Cleared on every visit, whichever mode is chosen.
        viewModel.scheduleDefinition = null

        val currentHouse = stateViewModel.currentHouse

        // The activity is the lifecycle owner, so the observation would outlive this fragment's
        // view; onPause removes it explicitly.
        currentHouse.observe(activity!!, observer)
    }

    override fun onPause() {
        super.onPause()

        stateViewModel.currentHouse.removeObserver(observer)
    }

    private fun setNewAdapter(currentHouse: HouseModel?) {
        // A null house or null schedule list gives an empty list instead of failing.
        val schedules = (currentHouse?.schedules ?: mutableListOf()).sortScheduleByName()

        if (zoneName.isNullOrEmpty()) {
            requireView().findViewById<ListView>(R.id.schedules_list_view).adapter =
                SchedulesListAdapter(requireActivity(), schedules, null)
        } else {
            // indexOf uses equals, so it gives -1 when selectedSchedule is null or not in the
            // list; e.g. sorted [A, B, C] with the zone on B gives 1.
            val scheduleIndex = schedules.indexOf(selectedSchedule)
            requireView().findViewById<ListView>(R.id.schedules_list_view).adapter =
                SchedulesListAdapter(requireActivity(), schedules, scheduleIndex)
        }
    }

    private fun bindButtons(currentHouse: HouseModel?) {
        bindOnItemClick()
        bindAddClick(currentHouse)
    }

    /**
     * currentHouse is captured by the listener, so a house that is still null only fails at save
     * time, on currentHouse!!.
     */
    private fun bindAddClick(currentHouse: HouseModel?) {
        val addNewFab = requireView().findViewById<FloatingActionButton>(R.id.schedules_add_new_fab)
        addNewFab.setOnClickListener {
            viewModel.selectedSchedule = null

            // The 3 to 30 bounds match the requiredLength check made before the request is sent.
            val dialog = ScheduleEditNameDialog(
                initialValue = null,
                from = 3,
                to = 30,
                type = ScheduleEditNameDialogType.NewSchedule
            )

            dialog.onSave = {
                if (!pendingNameCallback) {
                    // New schedules always start as AllWeek with the days from
                    // createDefaultNewSchedule; only the name comes from the dialog.
                    val request = ScheduleCreateRequest(
                        houseIdentifier = currentHouse!!.identifier,
                        name = it,
                        scheduleType = ScheduleType.AllWeek,
                        days = createDefaultNewSchedule()
                    )

                    uiScope.launch {
                        onCallback(progressOverlayReference) {
                            try {
                                pendingNameCallback = true

                                // Both the injected validator and the length check must pass; on
                                // failure the return leaves the dialog open and the finally block
                                // still clears the flag.
                                if ((validator.validate(requireContext(), request)
                                            && InputValidators.requiredLength(
                                                requireContext(),
                                                request.name,
                                                R.string.schedule_edit_name,
                                                3,
                                                30,
                                                true
                                            )).not()
                                ) {
                                    return@onCallback
                                }

                                // The response is the updated house, and it feeds the adapter
                                // directly; the dialog closes only after the call succeeds.
                                val response = GarraNexClient.houseService.createHouseSchedule(request)
                                dialog.close()

                                withContext(Dispatchers.Main) { setNewAdapter(response) }
                            } catch (throwable: Throwable) {
                                withContext(Dispatchers.Main) {
                                    ToastService.toast(
                                        context!!,
                                        getString(R.string.schedule_update_fail)
                                    )
                                }
                            } finally {
                                pendingNameCallback = false
                            }
                        }
                    }
                }
            }
            dialog.show(childFragmentManager, className.qualifiedName)
        }  
    }

    private fun bindOnItemClick() {
        // Position i is the row in the current adapter, which is already sorted by name.
        requireView().findViewById<ListView>(R.id.schedules_list_view).setOnItemClickListener { _, _, i, _ ->
            val hasZone = !this.zoneName.isNullOrEmpty()

            this.selectedSchedule = requireView().findViewById<ListView>(R.id.schedules_list_view).adapter.getItem(i) as Schedule

            logger.debug("bindOnItemClick..." + this.selectedSchedule)

            // hasZone tells the dialog whether the select action applies.
            val dialog = ScheduleDialogFragment(selectedSchedule!!, hasZone)
            // The selection goes to the shared view model just before navigation, because the edit
            // screen is reached only through the nav controller.
            dialog.onEditButtonClicked = {

                viewModel.selectedSchedule = this.selectedSchedule

                navigateToEditFragment()
            }

            if (hasZone) {
                // Highlights the row right away, sends house id, schedule name and zone name, then
                // hides the loading screen and pops back to the screen that opened this one.
                dialog.onSelectButtonClicked = {
                    val adapter = requireView().findViewById<ListView>(R.id.schedules_list_view).adapter as SchedulesListAdapter
                    adapter.setSelection(i)

                    val request = ScheduleZoneAddRequest(stateViewModel.currentHouse.value!!.identifier, selectedSchedule!!.name, this.zoneName!!)
                    uiScope.launch {
                        onCallback(progressOverlayReference) {

                            val houseModel = GarraNexClient.houseService.addHouseZoneSchedule(request)
                            logger.debug("Schedule change, request done for: ${houseModel?.name} house")

                            withContext(Dispatchers.Main) {
                                AnimationHelper.hideLoadingScreen(progressOverlayReference)
                            }

                            withContext(Dispatchers.Main) { getMainNavController(requireActivity()).popBackStack() }
                        }
                    }
                }
            }

            // Deletion needs a second confirmation through a prompt dialog that names the
            // schedule.
            dialog.onDeleteButtonClicked = {
                val deletePromptTitle = getString(R.string.schedule_delete_prompt_title)
                val deletePromptMessage = getString(
                    R.string.schedule_delete_prompt_message,
                    selectedSchedule!!.name
                )

                val promptDialog =
                    PromptDialogFragment.createForDelete(
                        deletePromptMessage,
                        deletePromptTitle,
                        requireContext()
                    )

                promptDialog.onActionButtonClicked = {
                    (requireView()
                        .findViewById<ListView>(R.id.schedules_list_view)
                        .adapter
                        .getItem(i) as Schedule?)?.also {
                            // The item is read again from the adapter at confirm time; if it is
                            // null, a failure toast is shown and no request is sent.
                            deleteSchedule(it)
                        } ?: ToastService.toast(requireContext(), getString(R.string.schedule_delete_fail))
                }

                promptDialog.show(childFragmentManager, className.qualifiedName)
            }

            dialog.show(requireFragmentManager(), className.qualifiedName)
        }
    }

    /**
     * Schedules are deleted by house id and name, so the name is the key the request uses.
     */
    private fun deleteSchedule(schedule: Schedule) {
        val request = ScheduleDeleteRequest(
            houseIdentifier = stateViewModel.currentHouse.value!!.identifier,
            name = schedule.name
        )

        uiScope.launch {
            onCallback(progressOverlayReference) {
                try {
                    // The returned house holds the remaining schedules; a null result or null list
                    // shows an empty list.
                    val owner = GarraNexClient.houseService.deleteHouseSchedule(request)

                    withContext(Dispatchers.Main) {
                        // Built with the two-argument constructor, so no highlight index is passed
                        // even in zone mode.
                        requireView().findViewById<ListView>(R.id.schedules_list_view).adapter =
                            SchedulesListAdapter(requireActivity(), (owner?.schedules ?: mutableListOf()).sortScheduleByName())
                    }
                } catch (throwable: Throwable) {
                    withContext(Dispatchers.Main) {
                        ToastService.toast(context!!, getString(R.string.schedule_delete_fail))
                    }
                }
            }
        }

    }

    private fun navigateToEditFragment() {
        // The edit screen gets its schedule through viewModel.selectedSchedule, not through
        // navigation arguments.
        getMainNavController(activity!!).navigate(R.id.scheduleEditFragment)
    }

    companion object {
        /**
         * Argument key read in onVisibleToUser; an empty value is treated like no value.
         */
        const val ZoneNameArgument = "zoneName"
    }
}
