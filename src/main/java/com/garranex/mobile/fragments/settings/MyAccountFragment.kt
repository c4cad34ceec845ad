/*
 * Account settings screen for the signed-in user. It opens the language, temperature-unit,
 * time-format and password screens, and offers account deletion behind a confirmation prompt.
 * onViewCreated only fills in the user name asynchronously from the current house; every click
 * handler is attached in onVisibleToUser. The language screen is started for a result, and a
 * successful result recreates the host activity and upserts user settings. Deletion runs on
 * uiScope through onCallback, which is given the progress overlay, and then starts the login
 * screen in a fresh task.
 */
package com.garranex.mobile.fragments.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.garranex.mobile.ChangePasswordActivity
import com.garranex.mobile.LoginActivity
import com.garranex.mobile.R
import com.garranex.mobile.SetLanguageActivity
import com.garranex.mobile.SetTemperatureUnitActivity
import com.garranex.mobile.SetTimeFormatActivity
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.storage.IStorageProvider
import com.garranex.mobile.core.providers.common.storage.models.LoginOptionType
import com.garranex.mobile.fragments.PromptDialogFragment
import com.garranex.mobile.view.components.TermaFragment
import com.garranex.mobile.view.components.common.onCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.kodein.di.generic.instance

class MyAccountFragment : TermaFragment<MyAccountFragment>() {

    override val viewIdentifier: Int = R.layout.fragment_my_account
    override val className = MyAccountFragment::class
    override val navigationId: Int? = R.id.settingsFragment
    val store: IStorageProvider by ServiceProvider.fetch.instance()
    /**
     * Matched in onActivityResult so that only the language screen's result triggers a reload.
     */
    private val CHANGE_LANGUAGE_REQUEST_CODE = 999
    /**
     * Lazy, so the overlay is looked up in the host activity's layout on first use; activity!!
     * throws if the fragment is detached at that moment.
     */
    val progressOverlay by lazy { activity!!.findViewById<View>(R.id.progress_overlay) }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    /**
     * Each call sets the listeners again, but setOnClickListener replaces the previous listener,
     * so handlers do not accumulate.
     */
    override fun onVisibleToUser() {

        view!!.findViewById<TextView>(R.id.settings_my_account_back_button)
            .setOnClickListener {
                this.fragmentManager?.popBackStack()
            }

        view!!.findViewById<Button>(R.id.settings_my_account_language_button).setOnClickListener {
            val intent = Intent(context, SetLanguageActivity::class.java)
            // Started for a result, unlike the other settings screens, so that a language change
            // can be applied when this screen returns.
            startActivityForResult(intent, CHANGE_LANGUAGE_REQUEST_CODE)
        }

        view!!.findViewById<Button>(R.id.settings_my_account_temp_unit_button)
            .setOnClickListener {
                val intent = Intent(requireContext(), SetTemperatureUnitActivity::class.java)
                startActivity(intent)
            }

        view!!.findViewById<Button>(R.id.settings_my_account_time_unit_button)
            .setOnClickListener {
                val intent = Intent(requireContext(), SetTimeFormatActivity::class.java)
                startActivity(intent)
            }

        // runBlocking holds the calling thread until the preferences read on Dispatchers.IO
        // completes, so the password button is hidden before the method continues.
        runBlocking {
            val userPrefs = withContext(Dispatchers.IO) {
                store.userPreferences()
            }

            // The password can only be changed for accounts with an internal login
            if (userPrefs.loginOption != LoginOptionType.Internal) {
                view!!.findViewById<Button>(R.id.settings_my_account_change_pass_button).visibility =
                    View.GONE
            }
        }

        // The listener is attached even when the button was hidden above; a View.GONE button is
        // not shown and takes no clicks.
        view!!.findViewById<Button>(R.id.settings_my_account_change_pass_button)
            .setOnClickListener {
                val intent = Intent(requireContext(), ChangePasswordActivity::class.java)
                startActivity(intent)

            }

        view!!.findViewById<ConstraintLayout>(R.id.settings_my_account_delete_account)
            .setOnClickListener {
                val info = getString(R.string.user_account_delete_info)
                val title = getString(R.string.user_account_delete_title)
                val customPrompt = PromptDialogFragment.createForDelete(
                    promptText = info,
                    title = title,
                    ctx = requireContext()
                )
                // Runs only when the user confirms the delete prompt.
                customPrompt.setOnActionButtonClicked {
                    uiScope.launch {
                        onCallback(progressOverlay) {
                            GarraNexClient.userSettingsService.delete()
                            val intent = Intent(requireContext(), LoginActivity::class.java)
                            // CLEAR_TASK together with NEW_TASK drops the existing activity stack,
                            // so Back cannot return to this deleted account's screens.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(intent)
                        }
                    }
                }
                // The qualified class name serves as the dialog's fragment tag.
                customPrompt.show(childFragmentManager, this.className.qualifiedName)
            }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == CHANGE_LANGUAGE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The activity is recreated so the newly chosen language takes effect, and the updated
            // settings are then upserted.
            activity?.recreate()
            GarraNexClient.userSettingsService.upsertCurrentUserSettings()
        }
    }

    /**
     * Shows the current user's user name in the e-mail text view.
     */
    private fun initView() {
        uiScope.launch {
            val userContext = storageProvider.userContext()
            val house = stateViewModel.currentHouse.value

            // With no current house, nothing is written and the e-mail view keeps its layout text.
            house?.let {
                // Matching ignores case, so a stored username "ABC" finds a house user "abc", and
                // the house's spelling is the one displayed.
                val currentUser =
                    it.users.firstOrNull { user ->
                        user.userName.equals(
                            userContext.username,
                            true
                        )
                    }
                if (currentUser != null)
                    view!!.findViewById<TextView>(R.id.settings_my_account_email_text).text =
                        currentUser.userName
            }
        }
    }
}
