/*
 * Shows a dialog that lists the user's houses, lets the user highlight one and, on confirm, makes
 * it the current house. onCreateView loads the houses on the IO dispatcher inside uiScope, then
 * sets a HouseListAdapter whose highlighted name follows the current house; tapping a row rebuilds
 * the adapter around the tapped house. goTo compares the pick with StateViewModel.currentHouse
 * and, when it differs, stores it through houseService, posts the house and its notifications to
 * the shared StateViewModel, calls onHouseSelected and queues a telemetry sync. houseModels is set
 * only once the load coroutine has finished.
 */
package com.garranex.mobile.fragments.houses

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView

import androidx.lifecycle.ViewModelProviders
import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest

import com.garranex.mobile.App
import com.garranex.mobile.CreateHouseActivity
import com.garranex.mobile.R
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.client.house.notifications.IGarraNexHouseNotificationService
import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.api.models.house.extensions.sortHouseByName
import com.garranex.mobile.core.api.sync.once.TermaClientSyncTelemetryWorker
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.jobs.jobServer
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import com.garranex.mobile.view.components.StateViewModel
import com.garranex.mobile.view.components.TermaBlurDialog
import com.garranex.mobile.view.components.common.onCallback

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.fragment_select_house_dialog.view.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.kodein.di.generic.instance

/**
 * When canCancel is false, back and outside touches cannot close the dialog, and the cancel and
 * add-house buttons are hidden.
 */
class SelectHouseDialogFragment(private val canCancel: Boolean = true) : TermaBlurDialog() {
    private lateinit var houseModels: List<HouseModel>
    /**
     * Holds the highlighted house between row taps and goTo; while it is null, goTo just closes
     * the dialog.
     */
    internal var selectedHouse: HouseModel? = null
    internal lateinit var stateViewModel: StateViewModel
    val logger: ILogger = ServiceProvider.getLogger(SelectHouseDialogFragment::class)
    /**
     * SupervisorJob keeps a failing child coroutine from cancelling the other coroutines in
     * uiScope, and the Main dispatcher lets them touch views directly.
     */
    private val job = SupervisorJob()
    private val uiScope = CoroutineScope(Dispatchers.Main + job)
    /**
     * Kept so onDestroyView can cancel the house load.
     */
    private var loadJob: Job? = null
    private val notificationService: IGarraNexHouseNotificationService by ServiceProvider.fetch.instance()
    /**
     * Looked up in the host activity's layout, not the dialog's, on first use in goTo.
     */
    private val progressOverlay: View by lazy {
        activity!!.findViewById<View>(R.id.progress_overlay)
    }
    /**
     * Runs after the new current house has been posted to the shared state.
     */
    var onHouseSelected: () -> Unit = {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Scoped to the activity, so the current house and notifications are shared with the host
        // screen.
        stateViewModel = ViewModelProviders.of(requireActivity()).get(StateViewModel::class.java)
        val view = inflater.inflate(R.layout.fragment_select_house_dialog, container, false)

        if (!canCancel) {
            this.isCancelable = false
            view.house_list_cancel_button.visibility = View.GONE
        }

        view.select_house_list.setOnItemClickListener { parent, v, position, id ->
            selectHouse(view.select_house_list, v)
        }

        // Read before loading starts so the matching row can be highlighted once the houses
        // arrive.
        val house = stateViewModel.currentHouse.value

        loadJob = uiScope.launch {
            houseModels = withContext(Dispatchers.IO) { GarraNexClient.houseService.getAllHouses() }

            // First shown with nothing highlighted, then replaced when a loaded house matches the
            // current one by identifier, ignoring case.
            view.select_house_list.adapter = HouseListAdapter(requireActivity(), houseModels.sortHouseByName(), null)
            if (house != null) {
                selectedHouse = houseModels.firstOrNull { it.identifier.equals(house.identifier, true) }
                if (selectedHouse != null) {
                    view.select_house_list.adapter = HouseListAdapter(requireActivity(), houseModels.sortHouseByName(), selectedHouse!!.name)
                }
            }
        }

        view.house_list_set_button.setOnClickListener {
            goTo()
        }

        if (canCancel) {
            view.house_add_new.setOnClickListener {
                addNewHouse()
            }
        } else {
            view.house_add_new.visibility = View.GONE
        }

        view.house_list_cancel_button.setOnClickListener {
            dismiss()
        }

        return view
    }

    private fun addNewHouse() {
        startActivity(Intent(context, CreateHouseActivity::class.java))
        dismiss()
    }

    private fun selectHouse(listView: ListView, view: View) {
        // Matches the row's view tag against identifiers exactly, unlike the case-insensitive
        // preselect, then rebuilds the adapter to highlight that house's name.
        selectedHouse = houseModels.firstOrNull { it.identifier == view.tag.toString() }
        logger.debug("Select house - ${selectedHouse?.name}")
        listView.adapter = HouseListAdapter(requireActivity(), houseModels.sortHouseByName(), selectedHouse!!.name)
    }

    private fun goTo() {
        val house = stateViewModel.currentHouse.value
        // Nothing is changed when there is no current house, nothing is selected, or the selection
        // is already current (ignoring case).
        if (house == null
                || selectedHouse == null
                || house.identifier.equals(selectedHouse!!.identifier, true)) {
            dismiss()
            return
        }

        uiScope.launch {
            progressOverlay.onCallback {
                // The dialog closes before the house is stored, and the shared state is updated on
                // Main afterwards.
                withContext(Dispatchers.Main) { dismiss() }
                GarraNexClient.houseService.setCurrentHouse(selectedHouse!!)
                withContext(Dispatchers.Main) {
                    stateViewModel.currentHouse.postValue(selectedHouse!!)
                    stateViewModel.notifications.postValue(notificationService.getCurrentHouseNotifications())
                    onHouseSelected()

                    withContext(Dispatchers.IO) {
                        try {
                            // Queue an immediate telemetry sync for the newly selected house
                            val server = App.context.jobServer(logger)
                            val simpleName = TermaClientSyncTelemetryWorker::class.simpleName!!
                            // Unique work named after the worker class with REPLACE means a sync
                            // still pending from an earlier switch is replaced, not run twice;
                            // zero delay and zero backoff queue it to start at once.
                            val request = OneTimeWorkRequest.Builder(TermaClientSyncTelemetryWorker::class.java)
                                .setInitialDelay(0L, TimeUnit.SECONDS)
                                .setBackoffCriteria(BackoffPolicy.LINEAR, 0L, TimeUnit.SECONDS)
                                .addTag(simpleName)
                                .build()
                            server.manager.enqueueUniqueWork(simpleName, ExistingWorkPolicy.REPLACE, request)
                            server.logger.debug("Job(${request.id}) [$simpleName] Starting job with delay 0 [s]")
                        } catch (e: Throwable) {
                            logger.debug("Select house  - error $e")
                        }
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        // Stops the load coroutine so it does not set an adapter on views that are gone.
        loadJob?.cancel()
        super.onDestroyView()
    }
}
