/*
 * Lets a user finish a password reset that was opened from a deep link. The token is read from the
 * link's query string when the activity is created. The form fields are checked live while the
 * user edits them, and all of them are checked again when confirm is pressed. Only then is the
 * reset request sent with the token, the email as user name and the new password. On success a
 * message is shown and the user is logged out; on failure an error toast is shown and the screen
 * stays open.
 */
package com.garranex.mobile

import android.content.Intent
import android.net.UrlQuerySanitizer
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.utils.InputValidators
import com.garranex.mobile.core.utils.toText
import com.garranex.mobile.view.components.TermaActivity
import com.garranex.mobile.view.components.common.hookUiValidatorEvents
import com.garranex.mobile.view.components.common.onCallback
import com.garranex.mobile.view.components.common.services.ToastService
import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ConfirmResetPasswordActivity :
    TermaActivity<ConfirmResetPasswordActivity>() {
    private lateinit var token: String//unique token retrieved from URL

    //query argument\parameter name for retrieving token from intent
    private val queryTokenArgumentName = "token"

    /**
     * list of all validation actions to decide whether to execute reset password action or not
     */
    private val validationActions: List<() -> Boolean> = mutableListOf(
        {
            InputValidators.requiredEmail(
                this,
                findViewById<EditText>(R.id.confirm_reset_password_email).toText(),
                true
            )
        },
        {
            InputValidators.requiredPassword(
                this,
                findViewById<EditText>(R.id.confirm_reset_password_password).toText(),
                true
            )
        },
        {
            InputValidators.required(
                this,
                findViewById<EditText>(R.id.confirm_reset_password_repeted_password).toText(),
                R.string.confirm_reset_password_repeted_password_hint,
                true
            )
        },
        {
            // Runs last, so a mismatch is only reported once both password fields have passed
            // their own checks.
            InputValidators.requiredPasswordsMatch(
                this,
                findViewById<EditText>(R.id.confirm_reset_password_password).toText(),
                findViewById<EditText>(R.id.confirm_reset_password_repeted_password).toText()
            )
        },
    )


    override val viewIdentifier: Int = R.layout.activity_confirm_reset_password

    override val className: KClass<ConfirmResetPasswordActivity> = ConfirmResetPasswordActivity::class

    override fun initializeUiComponents() {
        super.initializeUiComponents()
        //sent email validation event
        val email = findViewById<EditText>(R.id.confirm_reset_password_email)
        // The live checks on these three fields pass false as the last argument, while the
        // click-time list passes true for the same validators.
        email.hookUiValidatorEvents {
            InputValidators.requiredEmail(
                this,
                findViewById<EditText>(R.id.confirm_reset_password_email).toText(),
                false
            )
        }
        //password validation event
        val password = findViewById<EditText>(R.id.confirm_reset_password_password)
        password.hookUiValidatorEvents {
            InputValidators.requiredPassword(
                this,
                findViewById<EditText>(R.id.confirm_reset_password_password).toText(),
                false
            )
        }

        //repeated password validation event
        val fullName =
            findViewById<EditText>(R.id.confirm_reset_password_repeted_password)
        fullName.hookUiValidatorEvents {
            InputValidators.required(
                this,
                findViewById<EditText>(R.id.confirm_reset_password_repeted_password).toText(),
                R.string.confirm_reset_password_repeted_password_hint,
                false
            )
        }

        //confirm button to execute change password action
        val confirmButton = findViewById<Button>(R.id.confirm_reset_password_confirm_button)
        confirmButton.setOnClickListener {
            // If any validator fails, the click ends here and no coroutine, overlay or request is
            // started.
            if (!validationActions.all { it() }) return@setOnClickListener
            //event to reset the password
            launch {
                findViewById<FrameLayout>(R.id.progress_overlay).onCallback {
                    logger.debug("Reseting password...")
                    val result = resetPassword()
                    if (!result) {
                        logger.debug("Reseting password, failed.")
                        // The toast is switched to the main dispatcher, so it does not rely on
                        // this suspending block already running on the UI thread.
                        withContext(Dispatchers.Main) {
                            ToastService.toast(
                                this@ConfirmResetPasswordActivity,
                                getString(R.string.couldnt_change_password)
                            )
                        }
                        // Leaves the callback without logging out, so the user stays on the form
                        // and can retry with the same token.
                        return@onCallback
                    }
                    logger.debug("Reseting password, success.")
                    //displaying a message to inform the user that he changed his password successfully
                    withContext(Dispatchers.Main) {
                        ToastService.toast(
                            this@ConfirmResetPasswordActivity,
                            getString(R.string.password_changed_successfully)
                        )
                    }
                    //logging out the user
                    logoutUser()
                }
            }
        }
    }

    //sending a request to change password
    private suspend fun resetPassword(): Boolean {
        // The email field is sent as userName. Both values come from the raw text, while the
        // validators read the fields through toText.
        return GarraNexClient.authService.confirmResetPassword(
            token = token,
            userName = findViewById<EditText>(R.id.confirm_reset_password_email).text.toString(),
            password = findViewById<EditText>(R.id.confirm_reset_password_password).text.toString()
        )
    }

    private suspend fun logoutUser() {
        GarraNexClient.authService.logoutUser()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        //retrieve the token from the deep link
        token = getToken(intent)
        // The token is assigned before super.onCreate, so it is already set when the base class's
        // creation work runs.
        super.onCreate(savedInstanceState)
    }

    //extract token query argument(parameter) from URL
    private fun getToken(intent: Intent?): String {
        val sanitizer = UrlQuerySanitizer(intent?.data.toString())
        // If the intent or its data is null, Kotlin's toString gives the text "null", which has no
        // token parameter. getValue then returns null and the token becomes an empty string. A
        // link ending in ?token=abc yields abc.
        return sanitizer.getValue(queryTokenArgumentName) ?: ""
    }
}
