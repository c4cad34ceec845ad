/*
 * Runs the login screen: email and password login, Facebook and Google sign-in, and email
 * confirmation from a link carried in the launch intent. onCreate first tries to confirm the
 * account from the intent's data. initializeUiComponents then wires the buttons and field
 * validators and sets up the third-party clients. Facebook and Google results come back through
 * onActivityResult, which routes them to loginExternal. Each login path ends in loginSuccess,
 * which reloads preferences and opens InitViewLoaderActivity, or in loginFailure, which signs out
 * the third-party clients and shows a toast. callbackManager and googleSignInClient are set during
 * setup and read by onActivityResult and loginFailure.
 */
package com.garranex.mobile

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.net.UrlQuerySanitizer
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.models.ExternalAuthProvider
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.storage.IStorageProvider
import com.garranex.mobile.core.providers.common.storage.models.LoginOptionType
import com.garranex.mobile.core.utils.InputValidators
import com.garranex.mobile.core.utils.toText
import com.garranex.mobile.view.components.TermaActivity
import com.garranex.mobile.view.components.TooltipHelper
import com.garranex.mobile.view.components.common.hookUiValidatorEvents
import com.garranex.mobile.view.components.common.onCallback
import com.garranex.mobile.view.components.common.services.ToastService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.kodein.di.generic.instance

class LoginActivity : TermaActivity<LoginActivity>() {
    override val viewIdentifier: Int = R.layout.activity_login
    override val className = LoginActivity::class
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returns early and does nothing unless the intent's data URL has both a token and an
        // email query parameter.
        tryConfirmAccount(intent)
    }

    override fun initializeUiComponents() {
        super.initializeUiComponents()

        findViewById<Button>(R.id.login_button).setOnClickListener {
            // Both fields are validated with notify = true first, and the field texts are read and
            // sent only when both checks pass.
            if (validateInputs())
            {
                login(
                        findViewById<EditText>(R.id.address_text).text.toString(),
                        findViewById<EditText>(R.id.password_text).text.toString(),
                        findViewById<CheckBox>(R.id.remember_me_checkbox).isChecked
                )
            }
        }
        findViewById<Button>(R.id.create_account_button).setOnClickListener {
            val mainIntent = Intent(this, RegisterActivity::class.java)
            startActivity(mainIntent)
        }
        findViewById<TextView>(R.id.reset_password_text).setOnClickListener {
            val mainIntent = Intent(this, PasswordResetActivity::class.java)
            startActivity(mainIntent)
        }
        // ORs the underline flag into the existing paint flags, so flags already set on the text
        // are kept.
        findViewById<TextView>(R.id.reset_password_text).setPaintFlags(findViewById<TextView>(R.id.reset_password_text).getPaintFlags()or Paint.UNDERLINE_TEXT_FLAG)

        // The Facebook LoginButton stays hidden, and the custom layout below forwards its clicks
        // with performClick, so the callback registered in prepareSingInMethods still receives the
        // result.
        findViewById<LoginButton>(R.id.fb_login_button).visibility = View.INVISIBLE
        findViewById<ConstraintLayout>(R.id.external_fb_login_layout).setOnClickListener {
            findViewById<LoginButton>(R.id.fb_login_button).performClick()
        }
        findViewById<ConstraintLayout>(R.id.external_google_login_layout).setOnClickListener {
            // The Google result returns through onActivityResult, where it is matched by
            // RC_SIGN_IN.
            startActivityForResult(googleSignInClient?.signInIntent, RC_SIGN_IN)
        }

        findViewById<ImageView>(R.id.login_tooltip_info).setOnClickListener {
            TooltipHelper().show(
                getString(R.string.login_tooltip_info),
                it,
                this@LoginActivity
            )
        }

        findViewById<EditText>(R.id.address_text).hookUiValidatorEvents {
            // Live checks while typing use notify = false; validateInputs uses true
            // on submit.
            InputValidators.requiredEmail(this@LoginActivity, findViewById<EditText>(R.id.address_text).toText(), notify = false)
        }

        findViewById<EditText>(R.id.password_text).hookUiValidatorEvents {
            InputValidators.requiredPassword(this@LoginActivity, findViewById<EditText>(R.id.password_text).toText(), notify = false)
        }
        // Creates callbackManager and googleSignInClient, which onActivityResult and loginFailure
        // use later through safe calls.
        prepareSingInMethods(this)
    }

    private fun prepareSingInMethods(ctx: Context)
    {
        try {
            // The callback manager must exist before registerCallback below, and onActivityResult
            // forwards non-Google results to it.
            callbackManager = CallbackManager.Factory.create()

            // Logging out of Facebook here, and signing out of Google below, clears any earlier
            // third-party session before a new attempt.
            LoginManager.getInstance().logOut()
            findViewById<LoginButton>(R.id.fb_login_button).setPermissions("public_profile", "email");
            findViewById<LoginButton>(R.id.fb_login_button).registerCallback(callbackManager,
                object : FacebookCallback<LoginResult> {
                    override fun onSuccess(loginResult: LoginResult) {
                        loginUsingFacebook(loginResult)
                    }

                    override fun onCancel() {
                        logger.debug("facebook login cancelled")
                    }

                    override fun onError(exception: FacebookException) {
                        ToastService.toast(ctx, getString(R.string.user_login_failure))
                    }
                })

            val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id))
                .requestEmail()
                .build()

            googleSignInClient = GoogleSignIn.getClient(this, gso)
            googleSignInClient?.signOut()
        }
        catch(error: Throwable)
        {
            // Any setup error is only logged, so either field may stay null, and later uses go
            // through safe calls.
            logger.error("Failed to prepare 3rd party clients", error)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RC_SIGN_IN is treated as a Google result, and every other request code is handed to
        // the Facebook callback manager.
        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            loginUsingGoogle(task)
        } else {
            callbackManager?.onActivityResult(requestCode, resultCode, data)
        }
    }

    private var callbackManager: CallbackManager? = null
    var googleSignInClient: GoogleSignInClient? = null

    /**
     * The same value tags the Google sign-in request in the click handler and is checked in
     * onActivityResult.
     */
    private val RC_SIGN_IN = 32467

    private fun validateInputs(): Boolean {
        // Uses the non-short-circuit and so that both validators run and both fields show
        // feedback, even when the email is already invalid.
        return InputValidators.requiredEmail(
            this@LoginActivity,
            findViewById<EditText>(R.id.address_text).toText(),
            notify = true
        ) and
                InputValidators.requiredPassword(
            this@LoginActivity,
            findViewById<EditText>(R.id.password_text).toText(),
            notify = true
        )
    }

    private fun login(email:String, password:String, rememberMe:Boolean ) {
        launch{
            findViewById<FrameLayout>(R.id.progress_overlay).onCallback {
                try {
                    // Any exception from loginUser, including one thrown inside loginSuccess, is
                    // caught below and reported through loginFailure.
                    GarraNexClient.authService.loginUser(email, password, rememberMe)
                    loginSuccess(this@LoginActivity)
                    // Records that the user signed in with email and password; loginExternal
                    // records External instead.
                    store.updateUserPreferences { userPreferences -> userPreferences.loginOption = LoginOptionType.Internal }
                } catch (error: Throwable) {
                    loginFailure(this@LoginActivity, error)
                }
            }
        }
    }

    /**
     * The storage provider is resolved from the ServiceProvider container through a Kodein
     * instance() delegate.
     */
    internal val store: IStorageProvider by ServiceProvider.fetch.instance()

    private fun loginUsingFacebook(loginResult: LoginResult) {
        loginExternal(ExternalAuthProvider.FACEBOOK, loginResult.accessToken.token)
    }

    private fun loginUsingGoogle(completedTask: Task<GoogleSignInAccount>) {
        try {
            // getResult throws ApiException when the Google sign-in task failed. Because
            // loginFailure is a suspend function, the catch block starts a coroutine to call it.
            loginExternal(ExternalAuthProvider.GOOGLE, completedTask.getResult(ApiException::class.java)?.idToken.toString())
        } catch (e: Throwable) {
            launch{
                loginFailure(this@LoginActivity, e)
            }
        }
    }

    /**
     * The outer catch handles errors thrown by onCallback itself, outside the inner try.
     */
    private fun loginExternal(provider: ExternalAuthProvider, idToken: String) {
        launch{
            try {
                findViewById<FrameLayout>(R.id.progress_overlay).onCallback {
                    try {
                        GarraNexClient.authService.signIn(provider, idToken)
                        loginSuccess(this@LoginActivity)
                        store.updateUserPreferences { userPreferences -> userPreferences.loginOption = LoginOptionType.External }
                    } catch (e: Throwable) {
                        loginFailure(this@LoginActivity, e)
                    }
                }
            } catch (e: Throwable) {
                loginFailure(this@LoginActivity, e)
            }
        }
    }

    /**
     * Names of the query parameters read from the confirmation link in tryConfirmAccount.
     */
    private val queryTokenArgumentName = "token"
    private val queryEmailArgumentName = "email"

    private fun tryConfirmAccount(intent: Intent?) {
        intent?.data?.toString()?.let{ url ->
            val token = UrlQuerySanitizer(url).getValue(queryTokenArgumentName)
            val email = UrlQuerySanitizer(url).getValue(queryEmailArgumentName)
            if(token.isNullOrEmpty() || email.isNullOrEmpty()) {
                return
            }
            launch {
                findViewById<FrameLayout>(R.id.progress_overlay).onCallback {
                    logger.debug("Confirm email...")
                    val result = GarraNexClient.authService.confirmEmail(token, email)
                    // When confirmEmail returns false, only the first debug line is logged and the
                    // user sees nothing.
                    if (result) {
                        logger.debug("Confirm email, done.")
                        // The toast and the setText call touch views, so they run on the main
                        // dispatcher.
                        withContext(Dispatchers.Main)
                        {
                            ToastService.toast(this@LoginActivity, getString(R.string.user_registration_activation_success))
                            // Prefills the address field with the confirmed email, so the user
                            // only needs to enter the password.
                            findViewById<EditText>(R.id.address_text).setText(email)
                        }
                    }
                }
            }
        }
    }

    /**
     * Forces a reload of the stored user preferences, then starts InitViewLoaderActivity and
     * finishes this activity on the main thread.
     */
    internal suspend fun loginSuccess(ctx: Context){
        store.forceLoadUserPreferences()
        withContext(Dispatchers.Main) {
            startActivity(Intent(ctx, InitViewLoaderActivity::class.java));
            finish();
        }
    }

    /**
     * Sign-out runs on the IO dispatcher and its errors are logged but not rethrown, so the
     * failure toast on the main thread is still shown afterwards.
     */
    internal suspend fun loginFailure(ctx: Context, err: Throwable){
        coroutineScope {
            withContext(Dispatchers.IO) {
                try {
                    // Clears both the Facebook and Google sessions, whichever provider was used,
                    // so the next attempt starts signed out.
                    LoginManager.getInstance().logOut()
                    googleSignInClient?.signOut()
                } catch (error: Throwable) {
                    logger.error("Failed to sign out google client", error)
                }
            }
            withContext(Dispatchers.Main) {
                logger.error("Login fail", err)
                ToastService.toast(ctx, getString(R.string.user_login_failure))
            }
        }
    }
}
