/*
 * Lets the user ask for a password reset by email. initializeUiComponents wires two click
 * handlers. The first checks the typed address both while the user types and when the button is
 * pressed; only when the click-time check passes does it launch a coroutine that calls the auth
 * service's resetPassword inside onCallback with the progress overlay. On success a confirmation
 * toast is shown and the screen closes; on any Throwable the message is logged and shown, and the
 * screen stays open for another try. The second handler just closes the screen.
 */
package com.garranex.mobile

import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.utils.InputValidators
import com.garranex.mobile.core.utils.toText
import com.garranex.mobile.view.components.TermaActivity
import com.garranex.mobile.view.components.common.hookUiValidatorEvents
import com.garranex.mobile.view.components.common.onCallback
import com.garranex.mobile.view.components.common.services.ToastService
import kotlinx.android.synthetic.main.activity_password_reset.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Activity responsable de restaurar la contraseña en el usuario
 */
class PasswordResetActivity: TermaActivity<PasswordResetActivity>() {
    override val viewIdentifier = R.layout.activity_password_reset
    override val className = PasswordResetActivity::class

    override fun initializeUiComponents() {
        super.initializeUiComponents()

        this.attachSendEmailButtonListener()
        this.attachBackToLoginListener()
    }

    /**
     * Attached the handler to 'send-email' button
     */
    private fun attachSendEmailButtonListener() {
        // Validate cuando se termina de escribir el email
        this.reset_password_email_text.hookUiValidatorEvents {
            InputValidators.requiredEmail(this, this.reset_password_email_text.toText(), false)
        }

        this.send_email_button.setOnClickListener {
            // The click repeats the typing-time email check but passes true as the last argument;
            // if it fails, the click does nothing more.
            val validEmail = InputValidators.requiredEmail(this, this.reset_password_email_text.toText(), true)

            // Si correcto
            if(validEmail){
                this.launch {
                    onCallback(this@PasswordResetActivity.progress_overlay) {
                        // Any failure is logged and shown to the user
                        try {
                            // The address is read again from the field inside the coroutine, so
                            // the request uses whatever the field holds at that moment.
                            GarraNexClient.authService.resetPassword(this@PasswordResetActivity.reset_password_email_text.toText())

                            // The toast and finish() are switched onto the main dispatcher because
                            // the request above may have run on another thread.
                            withContext(Dispatchers.Main) {
                                this@PasswordResetActivity.logger.debug("Reset password send, success.")

                                ToastService.toast(this@PasswordResetActivity, this@PasswordResetActivity.getString(R.string.user_reset_password_email_sent_info))
                                this@PasswordResetActivity.finish()
                            }
                        } catch (e: Throwable) {
                            withContext(Dispatchers.Main) {
                                this@PasswordResetActivity.logger.debug("Reset password send, failed: ${e.message}")

                                // Falls back to toString() when the exception has no localized
                                // message, so the toast never receives null.
                                ToastService.toast(this@PasswordResetActivity, e.localizedMessage ?: e.toString())
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Attached the back button to ... go back in activity stack once.
     */
    private fun attachBackToLoginListener() {
        this.back_to_login_text.setOnClickListener {
            // Closes this screen without sending anything, returning to the previous activity on
            // the stack.
            this.finish()
        }
    }

}
