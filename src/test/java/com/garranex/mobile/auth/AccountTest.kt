/*
 * Drives the account screens end to end under Robolectric and checks two things for each job: what
 * the user sees (the next activity started, toasts) and the state left behind, both the session in
 * userContext() and the account records in standIns.cloud. The helpers build on one another.
 * mainScreen gives an account a house and logs in to MainActivity, openMyAccount goes on from
 * there, and submit fills and sends the login form. Reads of standIns.cloud.accounts are taken
 * under standIns.devices.lock and keyed by the lowercased address. Addresses carry
 * System.nanoTime(), so tests never register the same e-mail twice.
 */
package com.garranex.mobile.auth

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.garranex.mobile.ChangePasswordActivity
import com.garranex.mobile.ConfirmResetPasswordActivity
import com.garranex.mobile.InitViewLoaderActivity
import com.garranex.mobile.LoginActivity
import com.garranex.mobile.MainActivity
import com.garranex.mobile.PasswordResetActivity
import com.garranex.mobile.R
import com.garranex.mobile.RegisterActivity
import com.garranex.mobile.RegisterInfoDialog
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.storage.IStorageProvider
import com.garranex.mobile.core.providers.common.storage.models.LoginOptionType
import com.garranex.mobile.fragments.PromptDialogFragment
import com.garranex.mobile.support.AppTest
import com.garranex.mobile.support.Accounts.externalAccount
import com.garranex.mobile.support.Accounts.googleSignInResult
import com.garranex.mobile.support.Accounts.mailToken
import com.garranex.mobile.support.Accounts.openLink
import com.garranex.mobile.support.Accounts.register
import com.garranex.mobile.support.Accounts.returnResult
import com.garranex.mobile.support.Accounts.userContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.kodein.di.direct
import org.kodein.di.generic.instance
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import com.garranex.mobile.core.providers.http.HttpClientFactory
import com.github.kittinunf.fuel.coroutines.awaitStringResponse
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/**
 * The account jobs, each from the app's start: log in (e-mail or Google), register (e-mail or
 * Google), confirm the e-mail and reset the password from the mails' links, change the password,
 * log out, the session refresh and deleting the account.
 */
class AccountTest : AppTest() {

    /** Types the credentials into the login screen and sends them. */
    private fun LoginActivity.submit(email: String, password: String, rememberMe: Boolean = false) {
        findViewById<EditText>(R.id.address_text).setText(email)
        findViewById<EditText>(R.id.password_text).setText(password)
        findViewById<CheckBox>(R.id.remember_me_checkbox).isChecked = rememberMe
        // The click comes last so the login handler reads all three fields as set above.
        // rememberMe defaults to false, and the unremembered-user test later checks that no
        // password is kept for such a login.
        findViewById<Button>(R.id.login_button).performClick()
    }

    /**
     * Returns the view's text as a String, so it compares directly with the expected address in
     * assertEquals.
     */
    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * The lowercased key means mixed-case input finds the same record. The result is null when the
     * cloud holds no such account, which the refused-registration and deleted-account tests
     * assert.
     */
    private fun password(email: String) = synchronized(standIns.devices.lock) { standIns.cloud.accounts[email.lowercase()]?.password }

    /** From the launcher to MainActivity, for an account with a house. */
    private fun mainScreen(credentials: Pair<String, String>): MainActivity {
        // The house is attached before logging in. If logIn ends on any screen other than
        // MainActivity, the cast throws ClassCastException.
        house(credentials.first)
        return logIn(credentials) as MainActivity
    }

    /** MainActivity's settings tab, then its "my account" entry. */
    private fun MainActivity.openMyAccount() {
        // Each button is looked up only after waitUntil has seen it in the view tree. Until the
        // settings fragment's view is attached, findViewById returns null and performClick would
        // throw.
        findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.settingsFragment
        waitUntil(what = "the settings") { findViewById<Button>(R.id.settings_my_account_button) != null }
        findViewById<Button>(R.id.settings_my_account_button).performClick()
        waitUntil(what = "my account") { findViewById<Button>(R.id.settings_my_account_change_pass_button) != null }
    }

    /** Runs [work] as the app's screens do, off the main thread, while the main looper turns. */
    private fun inBackground(work: suspend () -> Unit) {
        // The work runs on Dispatchers.IO, so the test thread stays free to poll in waitUntil. The
        // call itself then runs on a worker thread, not on the test thread.
        val job = GlobalScope.launch(Dispatchers.IO) { work() }
        // isCompleted becomes true whether work returns or throws. Tests that expect a refused
        // request wrap their call in runCatching, so the exception ends inside the job.
        waitUntil(what = "the background work") { job.isCompleted }
    }

    // 1. Log in with e-mail and password.
    @Test
    fun logsInWithEmailAndPassword() {
        val (email, password) = account()
        loginScreen().submit(email, password)

        // A successful login hands over to InitViewLoaderActivity, not straight to MainActivity.
        assertEquals(InitViewLoaderActivity::class.java.name, nextStarted().component!!.className)
        assertTrue(userContext().isLoggedIn)
        assertEquals(email, userContext().username)
    }

    @Test
    fun loginChecksTheFieldsBeforeSending() {
        val login = loginScreen()
        // Both inputs break a rule, so one toast is expected for each. No activity may be started,
        // and the session must stay logged out.
        login.submit("not-an-address", "short")

        waitForToast(login.getString(R.string.validation_invalid_email))
        waitForToast(login.getString(R.string.validation_invalid_password_pattern))
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(userContext().isLoggedIn)
    }

    @Test
    fun aWrongPasswordShowsTheServersReasonAndStaysOnTheLoginScreen() {
        val (email, _) = account()
        val login = loginScreen()
        login.submit(email, "Wrong1234")

        // The expected text is a literal rather than a string resource: it is the reason the
        // server sends back for the bad password. The login screen stays open and unfinished.
        waitForToast("Invalid email or password.")
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(login.isFinishing)
        assertFalse(userContext().isLoggedIn)
    }

    // 2. Log in with Google.
    @Test
    fun logsInWithGoogle() {
        // The account is created already linked to Google under a unique address, so the sign-in
        // below finds it.
        val email = externalAccount("GOOGLE", "ann.google${System.nanoTime()}@example.com")
        val login = loginScreen()
        login.findViewById<android.view.View>(R.id.external_google_login_layout).performClick()
        // The click starts the Google sign-in. returnResult then delivers
        // googleSignInResult(email) back to the login screen, and the login goes on with that
        // address.
        returnResult(login, googleSignInResult(email))

        assertEquals(InitViewLoaderActivity::class.java.name, nextStarted().component!!.className)
        assertEquals(email, userContext().username)
        val store = ServiceProvider.fetch.direct.instance<IStorageProvider>()
        // The stored login option is polled rather than asserted once, since it may be written
        // after the next screen has started. runBlocking wraps the preferences read so it can run
        // from the test thread.
        waitUntil(what = "the login option") { runBlocking { store.userPreferences().loginOption } == LoginOptionType.External }
    }

    // 3. Register an account.
    @Test
    fun registersAnAccount() {
        val email = "new${System.nanoTime()}@example.com"
        loginScreen().findViewById<Button>(R.id.create_account_button).performClick()
        val register = follow<RegisterActivity>(nextStarted())
        register.findViewById<EditText>(R.id.address_text).setText(email)
        register.findViewById<EditText>(R.id.password_text).setText("Secret123")
        register.findViewById<EditText>(R.id.confirm_password_text).setText("Secret123")
        register.findViewById<CheckBox>(R.id.policy_checkbox).isChecked = true
        register.findViewById<Button>(R.id.register_button).performClick()

        // The info dialog shows only after the registration went through. Its next button closes
        // the register screen.
        waitUntil(what = "the registration info") { register.supportFragmentManager.fragments.any { it is RegisterInfoDialog } }
        val info = register.supportFragmentManager.fragments.first { it is RegisterInfoDialog } as DialogFragment
        info.dialog!!.findViewById<Button>(R.id.registration_next_button).performClick()
        waitUntil(what = "the register screen to close") { register.isFinishing }
        // The password is compared as typed. The mailToken lookup that follows has its result
        // ignored, so it is called only for the lookup itself.
        assertEquals("Secret123", password(email))
        mailToken(email, "confirm")
    }

    @Test
    fun registrationNeedsMatchingPasswordsAndThePolicy() {
        val email = "refused${System.nanoTime()}@example.com"
        // The screen is built directly, not reached from the login screen, since only the form's
        // checks are under test here.
        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        register.findViewById<EditText>(R.id.address_text).setText(email)
        register.findViewById<EditText>(R.id.password_text).setText("Secret123")
        register.findViewById<EditText>(R.id.confirm_password_text).setText("Secret124")
        register.findViewById<Button>(R.id.register_button).performClick()
        // The first try has mismatched passwords and the policy box unchecked, and it is refused
        // for the mismatch.
        waitForToast(register.getString(R.string.validation_password_mismatch))

        register.findViewById<EditText>(R.id.confirm_password_text).setText("Secret123")
        register.findViewById<Button>(R.id.register_button).performClick()
        // With the passwords now equal, the unchecked policy is the remaining refusal. Its toast
        // joins the two terms strings with a single space.
        waitForToast(register.getString(R.string.register_terms_text) + " " + register.getString(R.string.register_terms_text_link))
        // A null password means the cloud never created the account.
        assertNull(password(email))
    }

    @Test
    fun registersWithGoogleOnceTheTermsAreAccepted() {
        val email = "bob.google${System.nanoTime()}@example.com"
        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        register.findViewById<android.view.View>(R.id.external_google_register_layout).performClick()

        // The Google button first opens the terms prompt, and its action button has to be pressed
        // before the sign-in result is delivered.
        waitUntil(what = "the terms") { register.supportFragmentManager.fragments.any { it is PromptDialogFragment } }
        val terms = register.supportFragmentManager.fragments.first { it is PromptDialogFragment } as DialogFragment
        terms.dialog!!.findViewById<Button>(R.id.prompt_dialog_action_button).performClick()
        returnResult(register, googleSignInResult(email))

        waitForToast(register.getString(R.string.user_registration_success))
        assertTrue(register.isFinishing)
        // A Google-registered account is stored with its external field set to "GOOGLE:" followed
        // by the address.
        assertEquals("GOOGLE:$email", synchronized(standIns.devices.lock) { standIns.cloud.accounts[email.lowercase()]!!.external })
    }

    // 4. Confirm the e-mail from its link.
    @Test
    fun confirmsTheEmailFromItsLink() {
        val email = "confirm${System.nanoTime()}@example.com"
        register(email, "Secret123")
        // The link carries both the confirm token and the address, and it resolves to
        // LoginActivity.
        val link = openLink("confirm-email?token=${mailToken(email, "confirm")}&email=$email")
        assertEquals(LoginActivity::class.java.name, link.component!!.className)

        val login = follow<LoginActivity>(link)
        waitForToast(login.getString(R.string.user_registration_activation_success))
        // After the activation toast, the login screen comes up with the confirmed address already
        // filled in.
        assertEquals(email, text(login, R.id.address_text))
        assertTrue(synchronized(standIns.devices.lock) { standIns.cloud.accounts[email.lowercase()]!!.emailConfirmed })
    }

    // 5. Ask for a password-reset e-mail.
    @Test
    fun asksForAPasswordResetMail() {
        val (email, _) = account()
        // The reset screen is reached from the login screen's reset text, not through a link.
        loginScreen().findViewById<TextView>(R.id.reset_password_text).performClick()
        val reset = follow<PasswordResetActivity>(nextStarted())
        reset.findViewById<EditText>(R.id.reset_password_email_text).setText(email)
        reset.findViewById<Button>(R.id.send_email_button).performClick()

        waitForToast(reset.getString(R.string.user_reset_password_email_sent_info))
        mailToken(email, "reset")
    }

    // 6. Set a new password from the reset link.
    @Test
    fun setsANewPasswordFromTheResetLink() {
        val (email, _) = account()
        // The reset is requested through the API directly, on the IO dispatcher, only so that a
        // reset token exists for the link below.
        runBlocking(Dispatchers.IO) { GarraNexClient.authService.resetPassword(email) }
        val link = openLink("reset-password?token=${mailToken(email, "reset")}")
        // The reset link opens ConfirmResetPasswordActivity; the token travels in the link and is
        // not typed by the user.
        assertEquals(ConfirmResetPasswordActivity::class.java.name, link.component!!.className)

        val confirm = follow<ConfirmResetPasswordActivity>(link)
        confirm.findViewById<EditText>(R.id.confirm_reset_password_email).setText(email)
        confirm.findViewById<EditText>(R.id.confirm_reset_password_password).setText("Newpass123")
        confirm.findViewById<EditText>(R.id.confirm_reset_password_repeted_password).setText("Newpass123")
        confirm.findViewById<Button>(R.id.confirm_reset_password_confirm_button).performClick()

        waitForToast(confirm.getString(R.string.password_changed_successfully))
        // After a successful change, the app returns to LoginActivity with the new password
        // stored.
        assertEquals(LoginActivity::class.java.name, nextStarted().component!!.className)
        assertEquals("Newpass123", password(email))
    }

    @Test
    fun aResetLinkWithoutATokenChangesNothing() {
        val (email, password) = account()
        // The link has no token query at all. The form is filled exactly as in the successful
        // case, so the missing token is the only difference.
        val confirm = follow<ConfirmResetPasswordActivity>(openLink("reset-password"))
        confirm.findViewById<EditText>(R.id.confirm_reset_password_email).setText(email)
        confirm.findViewById<EditText>(R.id.confirm_reset_password_password).setText("Newpass123")
        confirm.findViewById<EditText>(R.id.confirm_reset_password_repeted_password).setText("Newpass123")
        confirm.findViewById<Button>(R.id.confirm_reset_password_confirm_button).performClick()

        waitForToast(confirm.getString(R.string.couldnt_change_password))
        // The stored password must still be the one the account was created with.
        assertEquals(password, password(email))
    }

    // 7. Change password.
    @Test
    fun changesThePassword() {
        val (email, password) = account()
        val main = mainScreen(email to password)
        main.openMyAccount()
        // The change-password screen is reached through the settings tab and the my-account entry
        // that openMyAccount opened.
        main.findViewById<Button>(R.id.settings_my_account_change_pass_button).performClick()
        val change = follow<ChangePasswordActivity>(nextStarted())
        // The current password has to match the stored one for the change to be accepted.
        change.findViewById<EditText>(R.id.password_current_text).setText(password)
        change.findViewById<EditText>(R.id.new_password_text).setText("Changed123")
        change.findViewById<EditText>(R.id.confirm_new_password_text).setText("Changed123")
        change.findViewById<Button>(R.id.change_password_set_button).performClick()

        waitForToast(change.getString(R.string.password_changed_successfully))
        assertEquals("Changed123", password(email))
    }

    // 8. Log out.
    @Test
    fun logsOutFromTheMainMenu() {
        val main = mainScreen(account())
        // The logout is fired through the activity's options-menu item.
        shadowOf(main).clickMenuItem(R.id.action_logout)

        assertEquals(LoginActivity::class.java.name, nextStarted().component!!.className)
        assertFalse(userContext().isLoggedIn)
        // Logging out clears the token to an empty string, not to null.
        assertEquals("", userContext().token)
    }

    // 9. Session refresh.
    @Test
    fun anExpiredSessionIsRefreshedAndTheRequestResent() {
        val (email, password) = account()
        loginScreen().submit(email, password)
        nextStarted()
        // The token is saved before expireTokens() so the test can show the refresh replaced it.
        val token = userContext().token
        // After this, the cloud refuses the saved token, so the next request has to go through a
        // refresh.
        standIns.cloud.expireTokens()

        // The settings read meets the expired token, the session is refreshed, and the request is
        // sent again. Success leaves a different token and the user still logged in.
        inBackground { GarraNexClient.userSettingsService.readUserSettings() }
        assertNotEquals(token, userContext().token)
        assertTrue(userContext().isLoggedIn)
    }

    @Test
    fun aRequestStillRefusedAfterTheRefreshIsNotResentAgain() {
        val (email, password) = account()
        loginScreen().submit(email, password)
        nextStarted()
        // With a lifetime of 0, the token the refresh returns is already expired. The retried
        // request is therefore refused a second time.
        standIns.cloud.tokenLifetimeSeconds = 0
        try {
            standIns.cloud.expireTokens()
            // The refresh count is read after the tokens have expired, so only refreshes caused by
            // the call below are counted.
            val refreshes = standIns.cloud.refreshes
            inBackground { runCatching { GarraNexClient.userSettingsService.readUserSettings() } }
            // One refresh, whose token is refused again, and no further one.
            assertEquals(refreshes + 1, standIns.cloud.refreshes)
        } finally {
            // The hour-long lifetime is restored in finally, so tests sharing standIns get normal
            // tokens even when the assertion fails.
            standIns.cloud.tokenLifetimeSeconds = 3600
        }
    }

    @Test
    fun withoutAValidRefreshTokenARememberedUserSignsInAgain() {
        val (email, password) = account()
        loginScreen().submit(email, password, rememberMe = true)
        nextStarted()
        val token = userContext().token
        standIns.cloud.expireTokens()
        // An unknown refresh token makes the refresh fail. With rememberMe on, the kept password
        // lets the app sign in again, so a new token still appears.
        runBlocking { ServiceProvider.fetch.direct.instance<IStorageProvider>().updateUserContext { it.refreshToken = "revoked" } }

        inBackground { GarraNexClient.userSettingsService.readUserSettings() }
        assertNotEquals(token, userContext().token)
        assertTrue(userContext().isLoggedIn)
    }

    @Test
    fun withoutAValidRefreshTokenAnUnrememberedUserIsLoggedOut() {
        val (email, password) = account()
        loginScreen().submit(email, password)
        nextStarted()
        // Only a remembered user's password is kept, for implicit login.
        assertEquals("", userContext().password)
        standIns.cloud.expireTokens()
        runBlocking { ServiceProvider.fetch.direct.instance<IStorageProvider>().updateUserContext { it.refreshToken = "revoked" } }

        inBackground { GarraNexClient.userSettingsService.readUserSettings() }
        // With no kept password and a failed refresh, the app falls back to LoginActivity and ends
        // the session.
        assertEquals(LoginActivity::class.java.name, nextStarted().component!!.className)
        assertFalse(userContext().isLoggedIn)
    }

    // 10. Delete the account.
    @Test
    fun deletesTheAccount() {
        val (email, password) = account()
        val main = mainScreen(email to password)
        main.openMyAccount()
        main.findViewById<android.view.View>(R.id.settings_my_account_delete_account).performClick()

        // lateinit lets the wait lambda store the prompt as soon as it finds it, for the click
        // below.
        lateinit var prompt: DialogFragment
        waitUntil(what = "the delete prompt") {
            // The prompt can sit two levels deep in child fragment managers. Each top fragment's
            // children and grandchildren are flattened into one list to search.
            val fragments = main.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments.flatMap { f -> listOf(f) + f.childFragmentManager.fragments } }
            (fragments.firstOrNull { it is PromptDialogFragment } as DialogFragment?)?.also { prompt = it } != null
        }
        prompt.dialog!!.findViewById<Button>(R.id.prompt_dialog_action_button).performClick()

        assertEquals(LoginActivity::class.java.name, nextStarted().component!!.className)
        // No password is found because the account is gone from the cloud.
        assertNull(password(email))
    }

    // A toast that names its text by resource id (ResponseInterceptor, HttpClient).
    @Test
    fun anAnswerTheAppCannotReadShowsTheGenericServerError() {
        // The login screen is opened first so there is a foreground activity to show the toast.
        val login = loginScreen()
        // What a proxy in front of the API answers when the API is down.
        val gateway = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Port 0 lets the system pick a free port, which is read back from gateway.address.
            // Every path answers 502 with a plain-text body.
            createContext("/") { exchange -> exchange.sendResponseHeaders(502, 0); exchange.responseBody.use { it.write("Bad gateway".toByteArray()) } }
            start()
        }
        try {
            val client = HttpClientFactory.create()
            // The request goes through a factory-built client with its defaults applied.
            // runCatching keeps the failed request from escaping the job; only the toast is
            // checked.
            inBackground { runCatching { client.withDefaults(client.client.get("http://127.0.0.1:${gateway.address.port}/users-settings")).awaitStringResponse() } }
            waitForToast(login.getString(R.string.global_errors_api_internal_server_error))
        } finally {
            // stop(0) closes the server without waiting, even when the toast never appears.
            gateway.stop(0)
        }
    }
}
