/*
 * Runs the sign-up screen, which registers a user either with an email and password checked on the
 * form or with a Facebook or Google token sent to GarraNexClient.authService.
 * initializeUiComponents wires every control and must run first, because it creates
 * callbackManager and googleSignInClient, which the sign-in results later depend on. Email sign-up
 * goes from validateInputs to registerUser; external sign-up passes through checkTerms, and its
 * result comes back through onActivityResult. Each attempt, whether it succeeds or fails, ends in
 * registerSuccess or registerFailure, and both log out of Facebook and sign out of Google.
 */
package com.garranex.mobile

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.text.Html
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.View

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.internal.requests.auth.RegisterUserResponsePayload
import com.garranex.mobile.core.api.models.ExternalAuthProvider
import com.garranex.mobile.core.api.models.UserRegistrationData
import com.garranex.mobile.core.utils.InputValidators
import com.garranex.mobile.core.utils.toText
import com.garranex.mobile.fragments.PromptDialogFragment
import com.garranex.mobile.view.components.TermaActivity
import com.garranex.mobile.view.components.common.hookUiValidatorEvents
import com.garranex.mobile.view.components.common.onCallback
import com.garranex.mobile.view.components.common.services.ToastService

import kotlinx.android.synthetic.main.activity_register.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.reflect.KClass

class RegisterActivity : TermaActivity<RegisterActivity>() {

    override val viewIdentifier: Int = R.layout.activity_register
    override val className: KClass<RegisterActivity> = RegisterActivity::class

    override fun initializeUiComponents() {
        super.initializeUiComponents()

        register_back_to_login_text.setOnClickListener {
            finish()
        }

        // underline
        register_back_to_login_text.paintFlags = register_back_to_login_text.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        // FB login
        callbackManager = CallbackManager.Factory.create()
        // Clears any Facebook session left from earlier, so a login started here has to produce a
        // new access token.
        LoginManager.getInstance().logOut()

        // These are the Facebook permissions the login asks for; onFbLoginSuccess uses only the
        // access token.
        fb_register_button.setPermissions("public_profile", "email")
        // Results reach this callback only because onActivityResult forwards non-Google request
        // codes to callbackManager.
        fb_register_button.registerCallback(
            callbackManager,
            object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {
                    onFbLoginSuccess(loginResult)
                }

                override fun onCancel() {
                    onFbLoginCancel()
                }

                override fun onError(exception: FacebookException) {
                    onFbLoginError(exception)
                }
            }
        )

        // google login
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.server_client_id))
            .requestEmail()
            .build()

        // The ID token is requested with server_client_id, so the account's idToken can be sent to
        // the backend in handleGoogleSignInResult.
        googleSignInClient = GoogleSignIn.getClient(this, gso)
        // Signing out at startup means a cached Google account is not reused silently on the next
        // sign-in.
        googleSignInClient?.signOut()


        // The real Facebook button stays hidden, and the custom layout triggers it through
        // facebookSignIn, so the terms check always runs first.
        fb_register_button.visibility = View.INVISIBLE

        external_fb_register_layout.setOnClickListener {
            facebookSignIn()
        }

        external_google_register_layout.setOnClickListener {
            googleSignIn()
        }

        register_button.setOnClickListener {
            // validateInputs returns the form data even when validation fails, so data is sent
            // only when validationSuccess is true.
            val (validationSuccess, data) = validateInputs()

            if (validationSuccess)
                launch {
                    progress_overlay.onCallback {
                        // Any Throwable from the request or from registerSuccess is logged and
                        // turned into the failure toast.
                        try {
                            logger.debug("User(${data.email}) user...")

                            val user = GarraNexClient.authService.registerUser(data)

                            logger.debug("User(${data.email}) user, done.")
                            registerSuccess(this@RegisterActivity, user, false)
                        } catch (ex: Throwable) {
                            logger.error("registration error", ex)
                            registerFailure(this@RegisterActivity)
                        }
                    }
                }
        }

        // These validators run on field events with false as the last argument; validateInputs
        // runs the same checks with true when the button is pressed.
        confirm_password_text.hookUiValidatorEvents {
            InputValidators.required(
                this, confirm_password_text.toText(),
                R.string.form_confirm_password, false
            )
        }

        address_text.hookUiValidatorEvents {
            InputValidators.requiredEmail(this, address_text.toText(), false)
        }

        password_text.hookUiValidatorEvents {
            InputValidators.requiredPassword(this, password_text.toText(), false)
        }

        policy_checkbox.text = getPolicyText()
        // Without LinkMovementMethod, the anchor in the policy text would be drawn but could not
        // be clicked.
        policy_checkbox.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)


        // The Google result is recognised only by RC_SIGN_IN. Any other request code is assumed to
        // be Facebook's and is passed on.
        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleGoogleSignInResult(task)
        } else {
            callbackManager?.onActivityResult(requestCode, resultCode, data)
        }
    }

    private var callbackManager: CallbackManager? = null
    /**
     * This request code marks the Google sign-in intent started in googleSignIn.
     */
    private val RC_SIGN_IN: Int = 32567
    internal var googleSignInClient: GoogleSignInClient? = null

    /**
     * Uses the non-short-circuit `and`, so every validator runs even after one fails. For example,
     * an empty email with mismatched passwords still runs all four checks, and isOk ends false.
     * The policy checkbox is checked only when all fields pass, and if it is unticked, the policy
     * text is shown as a toast.
     */
    private fun validateInputs(): Pair<Boolean, UserRegistrationData> {
        val context = this
        var isOk = true
        val validator = InputValidators

        isOk = isOk and validator.requiredEmail(context, address_text.toText(), true)
        isOk = isOk and validator.required(
            context, confirm_password_text.toText(),
            R.string.form_confirm_password, true
        )

        isOk = isOk and validator.requiredPasswordsMatch(
            context,
            password_text.toText(),
            confirm_password_text.toText()
        )

        isOk = isOk and validator.requiredPassword(
            context,
            password_text.toText(),
            true
        )

        if (isOk) {
            if (!policy_checkbox.isChecked) {
                isOk = false
                ToastService.toast(context, getPolicyText().toString())
            }
        }

        // The data is built from the raw field text whatever the validation result.
        val data = UserRegistrationData(
            address_text.toText(),
            password_text.toText(),
            confirm_password_text.toText()
        )

        return isOk to data
    }

    /**
     * Setting the text to null empties the three input fields. registerSuccess calls this on the
     * Main dispatcher because it changes views.
     */
    internal fun clearForm() {
        address_text.text = null
        password_text.text = null
        confirm_password_text.text = null
    }

    /**
     * Sends the Facebook access token to the backend, then finishes through the same success and
     * failure paths as email sign-up.
     */
    private fun onFbLoginSuccess(loginResult: LoginResult) {
        launch {
            progress_overlay.onCallback {
                try {
                    val user =
                        GarraNexClient.authService.externalRegisterUser(
                            ExternalAuthProvider.FACEBOOK,
                            loginResult.accessToken.token
                        )
                    registerSuccess(this@RegisterActivity, user, true)
                } catch (ex: Throwable) {
                    registerFailure(this@RegisterActivity)
                }
            }
        }
    }

    /**
     * getResult throws ApiException when the Google sign-in did not complete. In that case no
     * request is made and only the exception message is shown.
     */
    private fun handleGoogleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            val account = completedTask.getResult(ApiException::class.java)

            launch {
                progress_overlay.onCallback {
                    try {
                        val user =
                            GarraNexClient.authService.externalRegisterUser(
                                ExternalAuthProvider.GOOGLE,
                                account?.idToken.toString()
                            )
                        registerSuccess(this@RegisterActivity, user, true)
                    } catch (ex: Throwable) {
                        registerFailure(this@RegisterActivity)
                    }
                }
            }
        } catch (e: ApiException) {
            ToastService.toast(this, e.localizedMessage)
        }
    }

    /**
     * The logging and sign-outs run on IO, but clearForm is moved back to Main inside that block.
     * External sign-ups end with a toast and finish right away. Email sign-ups show
     * RegisterInfoDialog, and the screen closes only when its next button is pressed.
     */
    internal suspend fun registerSuccess(
        context: Context,
        data: RegisterUserResponsePayload,
        external: Boolean
    ) = coroutineScope {
        withContext(Dispatchers.IO) {
            logger.debug("start registerSuccess callback")

            logger.debug("start clearForm")
            withContext(Dispatchers.Main) {
                clearForm()
            }

            logger.debug("Registered user with ID = ${data.id}")

            // Logs out of both providers after success, so a later visit to this screen starts
            // from no external session.
            LoginManager.getInstance().logOut()
            googleSignInClient?.signOut()
        }

        withContext(Dispatchers.Main) {
            if (external) {
                ToastService.toast(context, getString(R.string.user_registration_success))
                finish()
            } else {
                val dialog = RegisterInfoDialog()
                dialog.onRegistrationNextButtonClick = {

                    finish()
                }
                dialog.show(supportFragmentManager, className.simpleName)
            }
        }
    }

    /**
     * Signs out of both providers on IO, so a retry starts fresh, then shows the failure toast on
     * Main.
     */
    internal suspend fun registerFailure(
        context: Context
    ) = coroutineScope {

        withContext(Dispatchers.IO) {
            LoginManager.getInstance().logOut()
            googleSignInClient?.signOut()
        }

        withContext(Dispatchers.Main) {
            ToastService.toast(context, getString(R.string.user_registration_failure))
        }
    }

    private fun onFbLoginCancel() {
        logger.debug("FBLOGIN CANCELED")
    }

    private fun onFbLoginError(exception: FacebookException) {
        // The template interpolates only $exception, followed by the literal text
        // ".localizedMessage"; the toast below shows the actual message.
        logger.debug("FB login error: $exception.localizedMessage")
        ToastService.toast(this, exception.localizedMessage)
    }

    /**
     * Clicks the hidden Facebook LoginButton, which starts its login flow once the terms are
     * accepted.
     */
    private fun facebookSignIn() {
        checkTerms {
            fb_register_button.performClick()
        }
    }

    private fun googleSignIn() {
        checkTerms {
            // The Google flow is started for a result, so onActivityResult receives it under
            // RC_SIGN_IN.
            val signInIntent = googleSignInClient?.signInIntent
            startActivityForResult(signInIntent, RC_SIGN_IN)
        }
    }

    /**
     * If policy_checkbox is ticked, the callback runs at once. Otherwise an agree dialog shows the
     * policy text, and the callback runs only when its action button is clicked.
     */
    private fun checkTerms(callback: () -> Any) {
        if (policy_checkbox.isChecked) {
            callback()
        } else {
            PromptDialogFragment
                .createForAgree(
                    getPolicyText(),
                    getString(R.string.register_terms_title),
                    this,
                    R.string.register_terms_agree
                ).apply {
                    onActionButtonClicked = {
                        callback()
                    }
                }.show(supportFragmentManager, className.qualifiedName)
        }
    }

    /**
     * Builds the terms sentence with a link to the privacy policy in the current language. The
     * result is used for the checkbox label, the validation toast and the agree dialog.
     */
    private fun getPolicyText(): Spanned {
        val privacyPolicy =
            "https://app.privacy-docs.example/assets/docs/privacy-policies.html?lang=" + localizationProvider.currentLanguage.languageCode

        val html =
            "${getString(R.string.register_terms_text)} <a href=\"$privacyPolicy\">${getString(R.string.register_terms_text_link)}</a>"
        logger.debug(html)

        return Html.fromHtml(html)
    }
}
