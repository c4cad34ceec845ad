/*
 * Lets the user change their password. Each of the three password fields is validated as the user
 * edits it. Tapping the set button revalidates all three, checks that the new and confirmation
 * values match, and only then calls changePassword. That method calls the auth service from a
 * coroutine, wrapped in onCallback with the progress overlay. Success closes the screen with a
 * toast, a rejected response shows a failure toast, and a thrown error is only logged.
 */
package com.garranex.mobile

import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.utils.InputValidators
import com.garranex.mobile.core.utils.toText
import com.garranex.mobile.view.components.TermaActivity
import com.garranex.mobile.view.components.common.hookUiValidatorEvents
import com.garranex.mobile.view.components.common.onCallback
import com.garranex.mobile.view.components.common.services.ToastService

import kotlinx.coroutines.launch

class ChangePasswordActivity : TermaActivity<ChangePasswordActivity>() {
    override val className = ChangePasswordActivity::class
    override val viewIdentifier = R.layout.activity_change_password

    override fun initializeUiComponents() {
        super.initializeUiComponents()

        val activity = this

        // The label joins the general set string with the password form string, lowercased, both
        // read from resources at runtime.
        findViewById<Button>(R.id.change_password_set_button)
                .text = "${getString(R.string.general_set)} ${getString(R.string.form_password).toLowerCase()}"

        findViewById<TextView>(R.id.change_password_back_button)
                .setOnClickListener {
                    finish()
                }

        // These per-field validators pass false as the third argument to requiredPassword, while
        // the tap handler below passes true for the same fields.
        findViewById<EditText>(R.id.password_current_text)
                .hookUiValidatorEvents {
                    InputValidators.requiredPassword(activity, findViewById<EditText>(R.id.password_current_text).toText(), false)
                }

        findViewById<EditText>(R.id.new_password_text)
                .hookUiValidatorEvents {
                    InputValidators.requiredPassword(activity, findViewById<EditText>(R.id.new_password_text).toText(), false)
                }

        findViewById<EditText>(R.id.confirm_new_password_text)
                .hookUiValidatorEvents {
                    InputValidators.requiredPassword(activity, findViewById<EditText>(R.id.confirm_new_password_text).toText(), false)
                }

        // The all call stops at the first field that fails, so later fields are not checked with
        // true in that pass. The match check runs only when all three fields pass.
        findViewById<Button>(R.id.change_password_set_button)
                .setOnClickListener {
                    // Don't attempt to change the password if any of the forms are invalid
                    if (listOf(
                                    findViewById<EditText>(R.id.password_current_text),
                                    findViewById<EditText>(R.id.new_password_text),
                                    findViewById<EditText>(R.id.confirm_new_password_text)
                            ).all { InputValidators.requiredPassword(activity, it.toText(), true) }) {
                        if (InputValidators.requiredPasswordsMatch(activity, findViewById<EditText>(R.id.new_password_text).toText(), findViewById<EditText>(R.id.confirm_new_password_text).toText())) {
                            // All three values are read again from the fields at tap time, and the
                            // confirmation is sent along even though it already matched.
                            changePassword(findViewById<EditText>(R.id.password_current_text).toText(), findViewById<EditText>(R.id.new_password_text).toText(), findViewById<EditText>(R.id.confirm_new_password_text).toText())
                        }
                    }
                }
    }

    private fun changePassword(currentPassword: String, newPassword: String, confirmNewPassword: String) {
        // The launch call has no receiver, so it runs on this activity's own coroutine scope,
        // keeping the service call off the click listener itself.
        launch {
            onCallback(findViewById<FrameLayout>(R.id.progress_overlay)) {
                try {
                    val response = GarraNexClient.authService.changePassword(currentPassword, newPassword, confirmNewPassword)

                    if (response.succeeded) {
                        // The screen is finished before the success toast is shown, and the toast
                        // still uses this activity as its context.
                        finish()
                        ToastService.toast(this@ChangePasswordActivity, getString(R.string.password_changed_successfully))
                    } else ToastService.toast(this@ChangePasswordActivity, getString(R.string.couldnt_change_password))
                } catch (e: Throwable) {
                    logger.debug("Error while changing password. ${e.message}")
                }
            }
        }
    }
}
