/*
 * Helpers that play the outside parties of the account flows. They build Google sign-in's result
 * intent, hand a provider screen's result back, make external provider accounts, read mail tokens
 * from CloudStandIn, resolve mail links through the manifest, and read the user the app has
 * stored. The AppTest extensions reach standIns.cloud through AppTest's companion. Accounts are
 * keyed by lower-cased e-mail or token, matching account().
 */
package com.garranex.mobile.support

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.models.UserRegistrationData
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.storage.IStorageProvider
import com.garranex.mobile.core.providers.common.storage.models.UserContext
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.kodein.di.direct
import org.kodein.di.generic.instance
import org.robolectric.Shadows.shadowOf
import standin.Account

/**
 * Test support of the account area: the sign-in providers' side as a phone has it, the links of
 * the mails the cloud stand-in sends, and the app's stored user.
 */
object Accounts {
    /** Host of the links in the mails (the manifest's intent filters). */
    const val LINK_HOST = "https://app.heater-cloud.example"

    /**
     * What Google's sign-in screen hands back to the activity that started it: the account with
     * its ID token (built from the JSON form Play services keeps accounts in).
     */
    fun googleSignInResult(idToken: String): Intent {
        // The account is built from a JSON string carrying [idToken] both as tokenId and as the
        // e-mail.
        val account = GoogleSignInAccount.zab(
            """{"id":"1","tokenId":"$idToken","email":"$idToken","expirationTime":"4102444800","obfuscatedIdentifier":"1","grantedScopes":[]}"""
        )
        // The result carries the account and a success status.
        return Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
    }

    /**
     * Hands [result] back to [activity] from the provider's screen it started for a result last
     * (which the phone shows; it leaves the list of started activities here).
     */
    fun returnResult(activity: Activity, result: Intent) {
        // The result goes to the last start for a result; the !! fails the test if there was none.
        val started = shadowOf(activity).nextStartedActivityForResult!!
        // Reading nextStartedActivity takes that start off the application's list, so a later
        // nextStarted does not return it.
        shadowOf(activity).nextStartedActivity
        // receiveResult matches the started intent to its request code and delivers RESULT_OK with
        // [result].
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result)
    }

    /** An account of an external provider on the cloud stand-in, as its registration makes it. */
    fun AppTest.externalAccount(provider: String, token: String): String = synchronized(AppTest.standIns.devices.lock) {
        val cloud = AppTest.standIns.cloud
        // The id is 2000 plus the number of accounts so far, e.g. 2003 with three. The key is the
        // lower-cased token, the e-mail is the token, and the last field joins provider and token
        // with a colon.
        cloud.accounts[token.lowercase()] = Account(cloud.accounts.size + 2000L, token, "-", "$provider:$token")
        token
    }

    /** Registers through the app's auth service (the cloud stand-in mails the confirmation link). */
    fun register(email: String, password: String) = runBlocking(Dispatchers.IO) {
        // The password is passed twice, as password and confirmation.
        GarraNexClient.authService.registerUser(UserRegistrationData(email, password, password))
    }

    /** The token of the last mail the cloud stand-in sent to [email] whose subject has [subject]. */
    fun AppTest.mailToken(email: String, subject: String): String =
        AppTest.standIns.cloud.mails.last { it.to.equals(email, true) && subject in it.subject }.token

    /** A link of a mail, opened as the phone opens it: a VIEW intent the manifest resolves. */
    fun AppTest.openLink(path: String): Intent {
        // LINK_HOST joined to [path] with a slash.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("$LINK_HOST/$path"))
        // The activity whose intent filter matches the link; the !! fails the test if none does.
        val target = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        // The explicit class lets follow build the activity from the intent.
        return intent.setClassName(target.packageName, target.name)
    }

    /** The user the app keeps in its storage. */
    fun userContext(): UserContext = runBlocking {
        // The storage provider is the container's singleton, so it sees what the app stored.
        ServiceProvider.fetch.direct.instance<IStorageProvider>().userContext()
    }
}
