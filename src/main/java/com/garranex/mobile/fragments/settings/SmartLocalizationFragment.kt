/*
 * Lets the user turn a per-house smart localization flag on or off and edit the house's location
 * range, sending each change to the server with updateHouseConfigurationOnlineOnly. Turning the
 * switch on first goes through location permission and location-settings checks. The results of
 * those system prompts return through onRequestPermissionsResult or onActivityResult, which call
 * setSmartLocalization(true) and start BackgroundLocationUpdateService. Turning it off saves false
 * and stops the service only when no house still has the flag. When a step fails or the user
 * declines, toggleSmartLocalizationSwitch flips the switch back.
 */
package com.garranex.mobile.fragments.settings

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import com.suke.widget.SwitchButton
import com.garranex.mobile.R
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.UpdateHouseConfigurationRequest
import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.services.background.BackgroundLocationUpdateService
import com.garranex.mobile.core.services.background.LocationTrackerService
import com.garranex.mobile.core.utils.PermissionsHelper
import com.garranex.mobile.fragments.PromptDialogFragment
import com.garranex.mobile.view.components.TermaFragment
import com.garranex.mobile.view.components.TooltipHelper
import com.garranex.mobile.view.components.common.onCallback
import com.garranex.mobile.view.components.common.services.ToastService
import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SmartLocalizationFragment : TermaFragment<SmartLocalizationFragment>() {
    override val className: KClass<SmartLocalizationFragment> = SmartLocalizationFragment::class
    override val viewIdentifier: Int = R.layout.fragment_smart_localization
    override val navigationId: Int? = R.id.settingsFragment

    private val progressOverlay: View by lazy { activity!!.findViewById<View>(R.id.progress_overlay) }

    /**
     * Range in meters offered to the range dialog; it stays 5000 until initView copies
     * locationHouseRangeInMeters, which toInt truncates (1250.7 becomes 1250).
     */
    var range = 5000

    /**
     * Kept as a field so the same observer instance is registered; each new house value re-runs
     * initView.
     */
    private val observer = Observer<HouseModel> { initView(it) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        stateViewModel.currentHouse.observe(this, observer)
    }

    private fun initView(house: HouseModel?) {
        // A null house leaves the switch and the range untouched.
        house?.let {
            view!!.findViewById<SwitchButton>(R.id.smart_switch).isChecked = it.configuration.smartLocalization
            range = it.configuration.locationHouseRangeInMeters.toInt()
        }
    }

    /**
     * The back button always gets its listener, but the switch, range and info listeners are
     * attached only if a current house is already loaded when the fragment becomes visible.
     */
    override fun onVisibleToUser() {
        view!!.findViewById<TextView>(R.id.settings_users_back_button).setOnClickListener {
            fragmentManager?.popBackStack()
        }

        stateViewModel.currentHouse.value?.let { house ->
            view!!.findViewById<SwitchButton>(R.id.smart_switch).setOnCheckedChangeListener { _, isChecked ->
                handleSmartLocalizationService(isChecked)
            }

            view!!.findViewById<Button>(R.id.settings_range_button).setOnClickListener {
                // The dialog opens preset to the current range.
                RangeDialogFragment(range).let { dialog ->
                    dialog.show(requireFragmentManager(), className.qualifiedName)
                    dialog.onActionButtonClicked = { rangeFromDialog ->
                        val container = activity!!.findViewById<FrameLayout>(R.id.progress_overlay)
                        uiScope.launch {
                            container.onCallback {
                                try {
                                    // The range is assigned before the request, so the next dialog
                                    // opens with the new value even if the save throws.
                                    range = rangeFromDialog
                                    // The configuration comes from the latest house value, while
                                    // the identifier comes from the house captured when the
                                    // listener was attached.
                                    val config = stateViewModel.currentHouse.value!!.configuration.copy(
                                        locationHouseRangeInMeters = range.toDouble()
                                    )

                                    val request = UpdateHouseConfigurationRequest.Init.fromModel(house.identifier, config)
                                    GarraNexClient.houseService.updateHouseConfigurationOnlineOnly(request)

                                } catch (e: Throwable) {
                                    // update failures are ignored
                                }
                            }
                        }
                    }
                }
            }

            view!!.findViewById<ImageView>(R.id.smart_localization_info).setOnClickListener {
                TooltipHelper().show(getString(R.string.smart_range_info), it, context!!, Gravity.BOTTOM)
            }
        }
    }

    private fun handleSmartLocalizationService(isChecked: Boolean) {
        // Switching on needs both the location permission and suitable device location settings
        // before anything is saved.
        if (isChecked) {
            val ctx = requireActivity()
            if (PermissionsHelper.isAccessLocationsGranted(ctx)) {
                // If the settings need changing, the outcome of that prompt is handled in
                // onActivityResult under REQUEST_CHECK_SETTINGS.
                val locationRequest = LocationTrackerService.getLocationRequest()
                PermissionsHelper.requestForLocationSettingEnabling(
                    this,
                    locationRequest,
                    onSuccessAction = {
                        setSmartLocalization(true) {
                            BackgroundLocationUpdateService.start()
                        }
                    }
                )
            } else {
                // Without the permission, a confirm dialog explains the need before the system
                // permission request is made.
                PromptDialogFragment.createForConfirm(
                    getString(R.string.location_confirm_prompt_text),
                    getString(R.string.location_confirm_prompt_title),
                    requireContext(),
                    R.string.general_confirm
                ).let { dialog ->
                    dialog.setOnActionButtonClicked {
                        // The grant or denial arrives in onRequestPermissionsResult; the
                        // shouldAskCallback path warns that the feature may not work and turns the
                        // switch back off.
                        PermissionsHelper.requestAccessLocations(
                            this@SmartLocalizationFragment,
                            shouldAskCallback = {
                                ToastService.toast(ctx, getString(R.string.smart_localization_may_not_work))
                                toggleSmartLocalizationSwitch()
                            }
                        )
                    }
                    dialog.onCancelButtonClicked = {
                        uiScope.launch {
                            // Cancelling means the switch must not stay on when nothing was saved.
                            toggleSmartLocalizationSwitch()
                        }
                    }
                    dialog.show(childFragmentManager, className.qualifiedName)
                }
            }
        } else {
            // The background service serves every house, so after saving false, all houses are
            // fetched on the IO dispatcher and the service is stopped only if none still has the
            // flag.
            setSmartLocalization(false) {
                uiScope.launch {
                    val allHouses = withContext(Dispatchers.IO) {
                        GarraNexClient.houseService.getAllHouses()
                    }
                    if (allHouses.none { it.configuration.smartLocalization }) {
                        BackgroundLocationUpdateService.stop()
                    }
                }
            }
        }
    }

    /**
     * Copies the current house's configuration with the new flag and sends it. onSuccessAction
     * runs only after the request returns without throwing. Any throwable reverts the switch. If
     * there is no current house, it returns early without calling onSuccessAction and without
     * reverting the switch.
     */
    private fun setSmartLocalization(smartLocalization: Boolean, onSuccessAction: () -> Unit) {
        logger.debug("Setting smart localization to $smartLocalization")
        val container = activity!!.findViewById<FrameLayout>(R.id.progress_overlay)
        uiScope.launch {
            container.onCallback {
                try {
                    val house = stateViewModel.currentHouse.value ?: return@onCallback
                    val config = house.configuration.copy(
                        smartLocalization = smartLocalization
                    )

                    val request = UpdateHouseConfigurationRequest.Init.fromModel(house.identifier, config)
                    GarraNexClient.houseService.updateHouseConfigurationOnlineOnly(request)
                    onSuccessAction()
                } catch (e: Throwable) {
                    toggleSmartLocalizationSwitch()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        logger.debug("SettingsFragment::onRequestPermissionsResult::$requestCode")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            PermissionsHelper.REQUEST_LOCATION_PERMISSIONS -> {
                // An empty result array counts as a denial, as does any single permission not
                // granted.
                if (!grantResults.isEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                    val locationRequest = LocationTrackerService.getLocationRequest()
                    PermissionsHelper.requestForLocationSettingEnabling(
                        fragment = this,
                        locationRequest = locationRequest,
                        onSuccessAction = {
                            setSmartLocalization(true) {
                                BackgroundLocationUpdateService.start()
                                // Unlike the switch-on path in handleSmartLocalizationService,
                                // this path also enables location tracking for the user.
                                GarraNexClient.userLocationService.allowLocationTracking(true)
                            }
                        }
                    )
                } else {
                    // On denial the switch is reverted and tracking is disabled.
                    toggleSmartLocalizationSwitch()
                    GarraNexClient.userLocationService.allowLocationTracking(false)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        logger.debug("SettingsFragment::onActivityResult::$requestCode")
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            PermissionsHelper.REQUEST_CHECK_SETTINGS -> {
                // RESULT_OK means the user accepted the location settings change, so the flag is
                // saved and tracking starts. Any other result is treated as refusal.
                if (resultCode == Activity.RESULT_OK) {
                    setSmartLocalization(true) {
                        BackgroundLocationUpdateService.start()
                        GarraNexClient.userLocationService.allowLocationTracking(true)
                    }
                } else {
                    toggleSmartLocalizationSwitch()
                    GarraNexClient.userLocationService.allowLocationTracking(false)
                }
            }
        }
    }

    fun toggleSmartLocalizationSwitch(){
        logger.debug("toggleSmartLocalizationSwitch")
        // The listener is removed first so the programmatic flip does not call
        // handleSmartLocalizationService and send another update. It is then reattached with the
        // same handler.
        view!!.findViewById<SwitchButton>(R.id.smart_switch).setOnCheckedChangeListener(null)
        view!!.findViewById<SwitchButton>(R.id.smart_switch).toggle(false)
        view!!.findViewById<SwitchButton>(R.id.smart_switch).setOnCheckedChangeListener { _, isChecked ->
            handleSmartLocalizationService(isChecked)
        }
    }
}
