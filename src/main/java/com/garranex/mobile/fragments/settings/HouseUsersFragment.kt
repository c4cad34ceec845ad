/*
 * Shows the users of the currently selected house as a list and lets a master user add or delete
 * them. onViewCreated builds the list and then observes currentHouse, so each non-null house
 * emission rebuilds the adapter. onVisibleToUser wires the tooltip, the back button and the add
 * button. Every house-dependent action goes through usingHouse, which silently skips the action
 * when no house is selected. Deletion passes through a confirmation dialog before the service
 * request is sent.
 */
package com.garranex.mobile.fragments.settings

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.Observer
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.garranex.mobile.AttachUserActivity
import com.garranex.mobile.R
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.DetachHouseUserRequest
import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.api.models.house.extensions.sortUserModelByName
import com.garranex.mobile.fragments.PromptDialogFragment
import com.garranex.mobile.fragments.schedules.PositionsDispatcher
import com.garranex.mobile.view.components.TermaFragment
import com.garranex.mobile.view.components.TooltipHelper
import com.garranex.mobile.view.components.common.onCallback
import kotlinx.coroutines.launch

class HouseUsersFragment : TermaFragment<HouseUsersFragment>() {
    override val viewIdentifier: Int
        get() = R.layout.fragment_house_users
    override val className = HouseUsersFragment::class
    override val navigationId: Int?
        get() = R.id.settingsFragment
    /**
     * Assigned only in onVisibleToUser; setListAdapter uses it when smart localization is enabled,
     * so onVisibleToUser needs to have run by then.
     */
    private lateinit var positionsDispatcher: PositionsDispatcher

    /**
     * Request code passed to startActivityForResult when opening AttachUserActivity.
     */
    val ATTACH_USER_REQUEST_CODE = 4444

    override fun onVisibleToUser() {
        val ctx = requireContext()
        // A new dispatcher is created on each call, replacing any earlier instance.
        positionsDispatcher = PositionsDispatcher(activity!!)

        requireView().findViewById<ImageView>(R.id.tooltip_info).setOnClickListener { view ->
            val tooltipHelper = TooltipHelper()

            val text = getString(R.string.users_tooltip_info)
            val gravity = Gravity.BOTTOM
            tooltipHelper.show(text, view, ctx, gravity)
        }

        requireView().findViewById<TextView>(R.id.settings_users_back_button).setOnClickListener {
            fragmentManager?.popBackStack()
        }
        // The house identifier travels to AttachUserActivity as the HOUSE_ID_EXTRAS extra; with no
        // current house, the click does nothing.
        requireView().findViewById<FloatingActionButton>(R.id.users_add_new_user).setOnClickListener {
            usingHouse { house ->
                val intent = Intent(requireContext(), AttachUserActivity::class.java)
                intent.putExtra("HOUSE_ID_EXTRAS", house.identifier)
                startActivityForResult(intent, ATTACH_USER_REQUEST_CODE)
            }
        }

        // The add button is shown only to the master user; for everyone else it is GONE, taking no
        // layout space.
        requireView().findViewById<FloatingActionButton>(R.id.users_add_new_user).visibility =
            if (stateViewModel.isCurrentUserMaster()) View.VISIBLE else View.GONE
    }

    // Runs the action only when a current house is selected.
    private fun usingHouse(action: (HouseModel) -> Unit) {
        stateViewModel.currentHouse.value?.let {
            action.invoke(it)
        }
    }

    /**
     * Null emissions are ignored, so the list keeps its previous adapter until a house arrives.
     */
    private val observer = Observer<HouseModel> {
        if (it != null) {
            setListAdapter()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setListAdapter()
        // setListAdapter runs once first, so a house that is already selected is drawn without
        // waiting for the observer.
        stateViewModel.currentHouse.observe(this, observer)
    }

    private fun setListAdapter() {
        usingHouse { house ->
            uiScope.launch {
                // Positions are cleared before being redrawn, so repeated rebuilds do not stack
                // old markers.
                if (house.configuration.smartLocalization) {
                    val userName = storageProvider.userContext().username
                    positionsDispatcher.clear()
                    positionsDispatcher.drawHouseUsersPositions(userName, house)
                }

                val users = house.users.toList()
                val currentUsername = GarraNexClient.authService.getCurrentUsername()
                // Users are sorted by name; the current username and master flag are passed along
                // so each row can decide how to present itself.
                val adapter = HouseUsersListAdapter(requireActivity(), users.sortUserModelByName(), currentUsername, stateViewModel.isCurrentUserMaster())

                // A new dialog is built per click, and deleteUser runs only when its action button
                // is pressed.
                adapter.onDeleteButtonClickAction = { user ->
                    val deleteDialog = PromptDialogFragment.createForDelete(getString(R.string.delete_user_prompt_text, user.userName), getString(R.string.delete_user_prompt_title), requireContext())
                    deleteDialog.setOnActionButtonClicked {
                        deleteUser(user.userName)
                    }
                    deleteDialog.show(requireFragmentManager(), className.qualifiedName)
                }

                requireView().findViewById<ListView>(R.id.house_users_list_view).adapter = adapter
            }
        }
    }

    /**
     * The value passed in is the user's userName from the list row.
     */
    internal fun deleteUser(userEmail: String) {
        usingHouse { house ->
            val view = requireActivity().findViewById<View>(R.id.progress_overlay)
            uiScope.launch {
                view.onCallback {
                    try {
                        GarraNexClient.houseService.deleteHouseUser(DetachHouseUserRequest(house.identifier, userEmail))
                    } catch (e: Throwable) {
                        logger.debug("Delete house user failed. ${e.message}")
                    }
                }
            }
        }
    }
}
