/*
 * Shows the house's settings screen, where each button opens another screen and three controls
 * change live state: holiday mode is sent to the server, dark mode is stored locally, and logout
 * signs the user out. When the fragment becomes visible, onVisibleToUser attaches all listeners
 * and fills the controls through initView. The view model's currentHouse LiveData is the shared
 * state: an observer re-runs initView on each new house from onViewCreated until onPause. Network
 * calls run in uiScope wrapped in onCallback with the activity's progress overlay.
 */
package com.garranex.mobile.fragments.settings

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.cardview.widget.CardView
import androidx.lifecycle.Observer
import com.suke.widget.SwitchButton
import com.garranex.mobile.CreateHouseLocalizationActivity
import com.garranex.mobile.R
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.UpdateHouseConfigurationRequest
import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.providers.common.configuration.models.ConfigurationOption
import com.garranex.mobile.core.providers.common.jobs.jobServer
import com.garranex.mobile.getMainNavController
import com.garranex.mobile.view.components.PreferenceHelper
import com.garranex.mobile.view.components.TermaFragment
import com.garranex.mobile.view.components.common.onCallback
import kotlinx.coroutines.launch

class SettingsFragment : TermaFragment<SettingsFragment>() {

    override val className = SettingsFragment::class
    override val viewIdentifier = R.layout.fragment_settings
    override val navigationId = R.id.settingsFragment

    /**
     * Sets the dark switch from the process-wide night mode even when there is no house; the
     * holiday switch, version text and location text are only filled when a house is present.
     */
    private fun initView(house: HouseModel?) {
        view!!.findViewById<SwitchButton>(R.id.dark_mode_switch).isChecked = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES

        if(house != null) {
            view!!.findViewById<SwitchButton>(R.id.holiday_mode_switch).isChecked = house.configuration.holidayMode

            // Builds "<VERSION_NAME>.<VERSION_CODE>", so name "2.1" with code "34" gives "2.1.34";
            // the code goes through toInt(), which throws NumberFormatException if it is not
            // numeric.
            val version = "${configurationProvider.getConfiguration(ConfigurationOption.VERSION_NAME.name).toString()}.${
                configurationProvider.getConfiguration(ConfigurationOption.VERSION_CODE.name)
                    .toString().toInt()
            }"

            view!!.findViewById<TextView>(R.id.settings_version_info).text = "${getString(R.string.settings_app_version)}: $version"


            // Shows on or off only when the house has a location; otherwise the general_set text
            // is shown, which matches the card opening the location editor in that case.
            if(isLocationSet(house!!)) {
                view!!.findViewById<TextView>(R.id.settings_smart_localization_text).text = getString(if(house!!.configuration.smartLocalization) {
                    R.string.smart_localization_status_on
                } else {
                    R.string.smart_localization_status_off
                })
            } else {
                view!!.findViewById<TextView>(R.id.settings_smart_localization_text).text = getString(R.string.general_set)
            }
        }
    }

    /**
     * Runs each time the fragment becomes visible; setOnClickListener replaces any earlier
     * listener, so repeated calls do not stack handlers.
     */
    override fun onVisibleToUser() {
        val mainNavController = requireActivity().getMainNavController()
        view!!.findViewById<Button>(R.id.settings_my_house_button).setOnClickListener {
            mainNavController.navigate(R.id.action_settingsFragment_to_myHouseFragment)
        }
        view!!.findViewById<Button>(R.id.settings_house_users_button).setOnClickListener {
            mainNavController.navigate(R.id.action_settingsFragment_to_houseUsersFragment)
        }
        view!!.findViewById<Button>(R.id.settings_my_account_button).setOnClickListener {
            mainNavController.navigate(R.id.action_settingsFragment_to_myAccountFragment)
        }
        view!!.findViewById<Button>(R.id.settings_operating_mode_button).setOnClickListener {
            mainNavController.navigate(R.id.action_settingsFragment_to_operatingModeFragment)
        }
        view!!.findViewById<Button>(R.id.settings_notifications_button).setOnClickListener {
            mainNavController.navigate(R.id.action_settingsFragment_to_notificationsSettingsFragment)
        }
        view!!.findViewById<CardView>(R.id.settings_smart_localization_card).setOnClickListener {
            // Reads the house at click time, and the !! throws if currentHouse has no value by
            // then.
            val house: HouseModel = stateViewModel.currentHouse.value!!

            // Without a location, opens CreateHouseLocalizationActivity in edit mode with empty
            // country, city and street; with one, navigates to the smart-localization screen.
            if(!isLocationSet(house)) {
                val intent = Intent(context, CreateHouseLocalizationActivity::class.java)
                intent.putExtra("HOUSE_NAME_EXTRAS", house.name)
                intent.putExtra("HOUSE_LOCALIZATION_EDITION", true)

                intent.putExtra("HOUSE_LOCALIZATION_EDITION_COUNTRY", "")
                intent.putExtra("HOUSE_LOCALIZATION_EDITION_CITY", "")
                intent.putExtra("HOUSE_LOCALIZATION_EDITION_STREET", "")
                startActivity(intent)
            } else {
                mainNavController.navigate(R.id.action_settingsFragment_to_smartLocalizationFragment)
            }
        }
        view!!.findViewById<Button>(R.id.settings_logout_button).setOnClickListener {
            // The activity is taken at click time, before the coroutine starts, so the later
            // jobServer call uses that instance.
            val hostActivity = requireActivity()
            val overlay = activity!!.findViewById<FrameLayout>(R.id.progress_overlay)
            uiScope.launch {
                onCallback(overlay) {
                    // Failures during logout are ignored; the job server is only cancelled after a successful logout
                    try {
                        GarraNexClient.authService.logoutUser()
                        hostActivity.jobServer(logger).cancel()
                    } catch (e: Throwable) {
                    }
                }
            }
        }

        // The holiday listener is attached only if a house exists now, and only after initView has
        // set the switch, so the first programmatic state is not sent to the server.
        stateViewModel.currentHouse.value?.let {
            initView(it)

            view!!.findViewById<SwitchButton>(R.id.holiday_mode_switch).setOnCheckedChangeListener { _, isChecked ->
                setHolidayMode(isChecked)
            }
        }

        // Attached after initView has set the switch from the current night mode, so that initial
        // value does not call setDarkMode.
        view!!.findViewById<SwitchButton>(R.id.dark_mode_switch).setOnCheckedChangeListener { _, isChecked ->
            setDarkMode(isChecked)
        }
    }

    /**
     * Kept in a field so the same instance can be passed to removeObserver in onPause.
     */
    private val observer = Observer<HouseModel> {
        initView(it)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Registered with the fragment as lifecycle owner, so updates arrive only while it is at
        // least started.
        stateViewModel.currentHouse.observe(this, observer)
    }

    override fun onPause() {
        super.onPause()

        stateViewModel.currentHouse.removeObserver(observer)
    }

    /**
     * A missing location counts as not set; otherwise the location's own isLocationSet decides.
     */
    private fun isLocationSet(house: HouseModel): Boolean {
        val location = house.location
        return location != null && location.isLocationSet()
    }

    /**
     * Sends a copy of the current configuration with only holidayMode changed; nothing is sent
     * when there is no current house, any error is swallowed, and the switch keeps the user's
     * choice either way.
     */
    private fun setHolidayMode(isEnabled: Boolean) {
        val overlay = activity!!.findViewById<FrameLayout>(R.id.progress_overlay)
        uiScope.launch {
            onCallback(overlay) {
                try {
                    stateViewModel.currentHouse.value?.let {
                        GarraNexClient.houseService.updateHouseConfiguration(
                            UpdateHouseConfigurationRequest.Init.fromModel(
                                houseIdentifier = it.identifier,
                                model = it.configuration.copy(holidayMode = isEnabled)
                            )
                        )
                    }
                } catch (e: Throwable) {
                }
            }
        }
    }

    /**
     * Saves the choice under "useDarkTheme" and applies it as the default night mode; both
     * branches finish before recreate(), which rebuilds the activity so the theme takes effect.
     */
    private fun setDarkMode(isEnabled: Boolean) {
        if(isEnabled) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            PreferenceHelper.getInstance().setBoolean("useDarkTheme", true)
        } else {
            PreferenceHelper.getInstance().setBoolean("useDarkTheme", false)
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
        activity?.recreate()
    }

}
