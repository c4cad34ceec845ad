/*
 * Lets the user pick one of three house working modes (Eco, Balance, Comfort) and shows which one
 * is active. While the fragment is visible, it observes the state view model's current house and
 * redraws on each change. Each mode button sends an updated house configuration to the house
 * service and redraws from the house it returns. previousWorkingMode records the mode last drawn
 * as selected, so a redraw can clear that button before marking the new one. Observing starts in
 * onVisibleToUser and stops in onPause.
 */
package com.garranex.mobile.fragments.settings

import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import com.garranex.mobile.R
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.UpdateHouseConfigurationRequest
import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.api.models.house.configuration.WorkingMode
import com.garranex.mobile.view.components.TermaFragment
import com.garranex.mobile.view.components.TooltipHelper
import com.garranex.mobile.view.components.common.onCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OperatingModeFragment : TermaFragment<OperatingModeFragment>() {
    override val viewIdentifier = R.layout.fragment_operating_mode
    override val className = OperatingModeFragment::class
    override val navigationId = R.id.settingsFragment
    private var previousWorkingMode : WorkingMode? =  null
    /**
     * Looked up in the hosting activity's layout rather than this fragment's view, and only on
     * first use; activity!! throws if the fragment is detached at that moment.
     */
    private val progressOverlay by lazy { activity!!.findViewById<View>(R.id.progress_overlay) }
    /**
     * Kept as one instance so that onPause can remove exactly the observer that onVisibleToUser
     * added.
     */
    private val observer = Observer<HouseModel> {
        initView(it)
    }

    override fun onVisibleToUser() {
        stateViewModel.currentHouse.observe(this, observer)
        // Listeners are set again on each call, but each setOnClickListener replaces the previous
        // one, so repeated visibility does not stack handlers.
        setButtonsListeners()
    }

    override fun onPause() {
        super.onPause()
        stateViewModel.currentHouse.removeObserver(observer)
    }

    private fun setButtonsListeners() {
        requireView().findViewById<TextView>(R.id.settings_operating_mode_back_button).setOnClickListener { fragmentManager?.popBackStack() }
        requireView().findViewById<ImageView>(R.id.tooltip_info).setOnClickListener {
            val tooltipHelper = TooltipHelper()
            tooltipHelper.show(getString(R.string.operating_mode_tooltip_info), it, requireContext(), Gravity.BOTTOM)
        }
        requireView().findViewById<ImageButton>(R.id.mode_eco_img).setOnClickListener {
            handleModeChange(WorkingMode.Eco)
        }
        requireView().findViewById<ImageButton>(R.id.mode_bal_img).setOnClickListener {
            handleModeChange(WorkingMode.Balance)
        }
        requireView().findViewById<ImageButton>(R.id.mode_com_img).setOnClickListener {
            handleModeChange(WorkingMode.Comfort)
        }
    }

    private fun handleModeChange(workingMode: WorkingMode? = null) {
        uiScope.launch {
            progressOverlay.onCallback {
                val house = stateViewModel.currentHouse.value ?: return@onCallback
                // Only fills in the mode if nothing has been drawn yet, so the redraw that follows
                // can still clear the old button.
                previousWorkingMode = previousWorkingMode ?: house.configuration.workingMode
                // A null argument keeps the current mode, so the same configuration is sent back
                // unchanged.
                val configuration = house.configuration.copy(workingMode = workingMode ?: house.configuration.workingMode)
                val updatedHouse = GarraNexClient.houseService.updateHouseConfiguration(
                        UpdateHouseConfigurationRequest.Init.fromModel(house.identifier, configuration))
                // A null reply skips the redraw and leaves the previous selection on screen.
                updatedHouse?.let {
                    withContext(Dispatchers.Main) {
                        initView(it)
                    }
                }
            }
        }
    }

    private fun initView(houseModel: HouseModel?) {
        if(houseModel == null) {
            return
        }
        val isComfort = houseModel.configuration.workingMode == WorkingMode.Comfort
        requireView().findViewById<ConstraintLayout>(R.id.operating_mode_warning_container).visibility = if (isComfort) View.VISIBLE else View.GONE
        requireView().findViewById<View>(R.id.triangle_view).visibility = if (isComfort) View.VISIBLE else View.GONE
        // Clearing before selecting matters: when the mode is unchanged, e.g. Eco to Eco, the
        // button is cleared, then set again, and ends selected; the reverse order would leave it
        // cleared.
        previousWorkingMode?.let { setSelection(it ,false) }
        setSelection(houseModel.configuration.workingMode, true)
        previousWorkingMode = houseModel.configuration.workingMode
    }

    private fun setSelection(workingMode: WorkingMode, selected: Boolean) {
        when (workingMode) {
            WorkingMode.Comfort -> requireView().findViewById<ImageButton>(R.id.mode_com_img).isSelected = selected
            WorkingMode.Balance -> requireView().findViewById<ImageButton>(R.id.mode_bal_img).isSelected = selected
            WorkingMode.Eco -> requireView().findViewById<ImageButton>(R.id.mode_eco_img).isSelected = selected
            else -> {
            }
        }
    }
}
