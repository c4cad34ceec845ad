/*
 * Serves as the base for the app's activities. It wires locale, dependency lookups, message-bus
 * subscriptions, a main-thread coroutine scope and a keep-screen-on counter into the Android
 * lifecycle. attachBaseContext runs first, creating the logger and applying the stored language.
 * onCreate may then force portrait on phones and stop early; otherwise it binds subscribers,
 * inflates viewIdentifier and calls initializeUiComponents. Async start and finish messages move
 * App.numberOfOperations up and down on the UI thread, and the screen stays on while the count is
 * positive. onDestroy disposes the subscribers, takes back this activity's outstanding count and
 * cancels its coroutines.
 */
package com.garranex.mobile.view.components

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.WindowManager

import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity

import com.garranex.mobile.App
import com.garranex.mobile.R
import com.garranex.mobile.core.providers.common.configuration.IConfigurationProvider
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.localization.ILocalizationProvider
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import com.garranex.mobile.core.providers.common.messagebus.IMessageBus
import com.garranex.mobile.core.providers.common.messagebus.IMessageBusSubscriber
import com.garranex.mobile.core.providers.common.messagebus.messages.AsyncRequestFinishedMessageSubscriber
import com.garranex.mobile.core.providers.common.messagebus.messages.AsyncRequestStartedMessageSubscriber
import com.garranex.mobile.core.providers.common.messagebus.messages.ToastMessageSubscriber

import kotlin.coroutines.CoroutineContext

import kotlin.reflect.KClass

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking

import org.kodein.di.generic.instance

/**
 * A repostitory for common applications activities properties and functions
 */
abstract class TermaActivity<T : AppCompatActivity> : AppCompatActivity(), CoroutineScope {
    /**
     * Set in attachBaseContext, which runs before onCreate, so it is ready for the debug calls in
     * bindMessageBusSubscribers and removeMessageBusSubscribers.
     */
    lateinit var logger: ILogger
        protected set
    private var toastSetByActivity = false
    /**
     * Read once during onCreate, so a subclass must override the property itself; changing it
     * afterwards does not affect the toast binding.
     */
    protected open var subscribeToToastMessage: Boolean = true
    /**
     * When true, a phone that is not in portrait gets portrait requested and onCreate stops early;
     * tablets are never forced.
     */
    protected open var determineScreenOrientation = true

    /**
     * Used in attachBaseContext to create the logger, before onCreate has run.
     */
    protected abstract val className: KClass<T>

    @get:LayoutRes
    protected abstract val viewIdentifier: Int

    private val messageBus by ServiceProvider.fetch.instance<IMessageBus>()
    /**
     * Created when the activity is constructed, so the bus is resolved at that point; every
     * subscriber passed to addMessageBusSubscriber is held here and disposed together in
     * onDestroy.
     */
    private val subscribers = messageBus.forSubscriberCollection()

    private val job = SupervisorJob()
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling its siblings; onDestroy
     * cancels the job, and with it every coroutine launched in this scope.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    protected val localizationProvider by ServiceProvider.fetch.instance<ILocalizationProvider>()
    protected val configurationProvider by ServiceProvider.fetch.instance<IConfigurationProvider>()

    private val bus by ServiceProvider.fetch.instance<IMessageBus>()
    /**
     * Both loading subscribers are built at construction but only registered in
     * initializeUiComponents.
     */
    private var asyncRequestStartedSubscriber :AsyncRequestStartedMessageSubscriber = createAsyncRequestStartedSubscriber()
    private var asyncRequestFinishedSubscriber = createAsyncRequestFinishedSubscriber()

    private fun createAsyncRequestStartedSubscriber() : AsyncRequestStartedMessageSubscriber{
        return AsyncRequestStartedMessageSubscriber{loadingWait()}
    }

    private fun createAsyncRequestFinishedSubscriber() : AsyncRequestFinishedMessageSubscriber{
        return AsyncRequestFinishedMessageSubscriber{
            loadingSignal()
        }
    }

    /**
     * App setup.
     * It is called on activity startup.
     * @param savedInstanceState
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A phone held sideways gets portrait requested and returns here with no subscribers and
        // no layout, leaving setup to the onCreate that runs once the activity is in portrait.
        if(setScreenOrientation()) return
        bindMessageBusSubscribers()
        setContentView(viewIdentifier)
        initializeUiComponents()
    }

    private fun setScreenOrientation() : Boolean{
        // Example: a phone in landscape with determineScreenOrientation true requests portrait and
        // returns true, while the same phone already in portrait, or any tablet, returns false. An
        // undefined orientation also counts as not portrait.
        return if (determineScreenOrientation && !resources.getBoolean(R.bool.isTablet) && resources.configuration.orientation != Configuration.ORIENTATION_PORTRAIT) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            true
        } else {
            false
        }
    }

    /**
     * Free resources.
     * It is called on activity destroy.
     */
    override fun onDestroy() {
        super.onDestroy()
        removeMessageBusSubscribers()
        // Subtracts only what this activity counted but never signalled, so unfinished requests do
        // not keep the global count up. Example: two starts and one finish leave 1 to remove.
        App.numberOfOperations -= countedOperations
        job.cancel()
    }

    /**
     * Ensures the activity uses the same language as the rest os the application
     * @param base
     */
    override fun attachBaseContext(base: Context) {
        logger = ServiceProvider.getLogger(className)
        // runBlocking waits for the suspend call on the calling thread, because the localized
        // context must be handed to super before this method returns.
        super.attachBaseContext(runBlocking { localizationProvider.setLanguageOnStart(TermaActivity::class.java.simpleName, base) })
    }

    /**
     * Subclasses that override this must call super; otherwise the loading subscribers are never
     * registered and the keep-screen-on counter is not driven.
     */
    open fun initializeUiComponents() {
        addMessageBusSubscriber(asyncRequestStartedSubscriber)
        addMessageBusSubscriber(asyncRequestFinishedSubscriber)
    }

    /** Adds a subscriber to the activity */
    protected fun <T : Any> addMessageBusSubscriber(subscriber : IMessageBusSubscriber<T>) {
        subscribers.add(subscriber)
    }

    /** Declares the toast subscriber.
     * Each activity must subscribe to a toast message except for those where the subscribeToToastMessage property was set to false
     */
    private fun bindMessageBusSubscribers() {
        // Only the first activity to bind while the shared flag is clear gets a
        // ToastMessageSubscriber; toastSetByActivity records that this instance owns the flag.
        if(subscribeToToastMessage) {
            if(TermaActivityScope.toastSet){
                logger.debug("[TOAST] Creating ignored - already set")
            }
            else{
                TermaActivityScope.toastSet = true
                toastSetByActivity = true
                logger.debug("[TOAST] Creating")
                addMessageBusSubscriber(ToastMessageSubscriber(this))
            }
        }
        else {
            logger.debug("[TOAST] Creating ignored - force")
        }
    }

    /** Destroys all subscribers */
    private fun removeMessageBusSubscribers() {
        logger.debug("Destroy message bus subscribers...")
        subscribers.dispose()

        if(TermaActivityScope.toastSet){
            // Only the owning instance clears the shared flag, so destroying a non-owner leaves
            // the flag set for the owner.
            if(toastSetByActivity) {
                logger.debug("[TOAST] Removing")
                TermaActivityScope.toastSet = false
            }
            else{
                logger.debug("[TOAST] Removing ignored - already set")
            }

        }
        else{
            logger.debug("[TOAST] Removing ignored - not set")
        }
    }

    /**
     * Navigates to activity without extras
     */
    inline fun <reified TActivity : AppCompatActivity> goTo(context: Context, clearBackStack : Boolean = false) {
        val intent = Intent(context, TActivity::class.java)
        if(clearBackStack){
            // CLEAR_TASK only takes effect together with NEW_TASK; combined, they start the target
            // in a fresh task with the existing activities removed.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // The context only supplies the package for the intent's component; the launch itself goes
        // through this activity.
        startActivity(intent)
    }

    /**
     * Navigates to activity with extras
     */
    inline fun <reified TActivity : AppCompatActivity> goToWithExtras(context: Context, extras: Map<String, String>) {
        val intent = Intent(context, TActivity::class.java)
        for (extra in extras)
            intent.putExtra(extra.key, extra.value)
        startActivity(intent)
    }

    /**
     * Navigates to activity with extras
     */
    inline fun <reified TActivity : AppCompatActivity> goToWithExtras(context: Context, setExtras: (intent : Intent)-> Intent) {
        val intent = Intent(context, TActivity::class.java)
        // The intent the lambda returns is the one started, so the lambda may fill the given
        // intent or return a different one.
        startActivity(setExtras(intent))
    }

    /**
     * Navigates to activity without extras expecting result
     */
    protected inline fun <reified TActivity : AppCompatActivity> goToForResult(context: Context, requestCode : Int) {
        val intent = Intent(context, TActivity::class.java)
        // The result comes back to this activity's onActivityResult with the same requestCode.
        startActivityForResult(intent, requestCode)
    }

    /**
     * Navigates to activity with extras expecting result
     */
    protected inline fun <reified TActivity : AppCompatActivity> goToForResultWithExtras(context: Context, requestCode : Int, extras: Map<String, String>) {
        val intent = Intent(context, TActivity::class.java)
        for (extra in extras)
            intent.putExtra(extra.key, extra.value)
        startActivityForResult(intent, requestCode)
    }

    /**
     * Navigates to activity with nullable extras expecting result
     */
    protected inline fun <reified TActivity : AppCompatActivity> goToForResultWithNullableExtras(context: Context, requestCode : Int, extras: Map<String, String?>) {
        val intent = Intent(context, TActivity::class.java)
        for (extra in extras)
            // Null values are stored as null String extras, so the key still exists in the target
            // intent.
            intent.putExtra(extra.key, extra.value)
        startActivityForResult(intent, requestCode)
    }

    /** What this activity added to App.numberOfOperations; taken off again at destroy. */
    private var countedOperations = 0

    internal open fun loadingWait() {
        // runOnUiThread runs the block at once on the main thread and posts it from any other
        // thread, so counter and window changes happen only on the UI thread.
        runOnUiThread {
            // After destroy, onDestroy has already subtracted countedOperations, so a late message
            // must not change the counts again.
            if (isDestroyed) return@runOnUiThread
            App.numberOfOperations++
            countedOperations++
            checkScreen()
        }
    }

    internal open fun loadingSignal() {
        runOnUiThread {
            if (isDestroyed) return@runOnUiThread
            // Example: with the global counter and this activity's count both at 1, each drops to
            // 0 and checkScreen clears the keep-screen-on flag.
            App.numberOfOperations--
            countedOperations--
            checkScreen()
        }
    }

    /**
     * Reads the app-wide App.numberOfOperations, not countedOperations, so operations counted by
     * other activities also decide this window's flag.
     */
    private fun checkScreen() {
        // Any counted operation keeps the screen on; at 0 the flag is cleared.
        if (App.numberOfOperations > 0){
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        else{
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
