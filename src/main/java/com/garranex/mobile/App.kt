/*
 * Application subclass that prepares the app when its process starts. It initialises the
 * preference helper and picks light or dark night mode from the stored choice. It also keeps
 * itself in a static field and flushes storage when the stored version differs from the app
 * version name. It then refreshes the user's temperature unit in the background and registers a
 * job observer on the process lifecycle. The companion object holds process-wide flags and helpers
 * that rely on that static field, and the class also supplies WorkManager's configuration.
 */
package com.garranex.mobile

import android.app.Application
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Configuration
import com.garranex.mobile.core.providers.common.configuration.IConfigurationProvider
import com.garranex.mobile.core.providers.common.configuration.models.ConfigurationOption
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.jobs.JobServerObserver
import com.garranex.mobile.core.providers.common.localization.ITemperatureProvider
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import com.garranex.mobile.core.providers.common.storage.IStorageProvider
import com.garranex.mobile.core.providers.extensions.DateTime
import com.garranex.mobile.view.components.PreferenceHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.kodein.di.generic.instance

/**
 * Entry point declaration for application
 */

class App : Application(), Configuration.Provider {

    companion object {

        /**
         * Assigned in onCreate; reading it earlier, for example by calling redirectToLoginActivity
         * first, throws UninitializedPropertyAccessException.
         */
        lateinit var context: App

        /**
         * Parameter that determines whether refresh has been triggered (on startup)
         */
        var isRefreshed = false

        /**
         * Indicator (flag) holder that detects whether location permission has been asked
         */
        var locationPermissionAsked = false

        /**
         * Number of operations
         */
        var numberOfOperations = 0

        /**
         * Redirects application to login activity and clears all other actions from back-stack
         *
         */
        fun redirectToLoginActivity() {
            val intent = Intent(context, LoginActivity::class.java)
            // NEW_TASK is required because the start comes from the application context rather
            // than an activity, and CLEAR_TASK only takes effect together with it, leaving the
            // login screen as the sole activity.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }

        fun addLifecycleObserver(observer: LifecycleObserver) {
            // Removing first means an observer passed twice is registered once and, when re-added,
            // is brought up to the current process lifecycle state again.
            ProcessLifecycleOwner.get().lifecycle.removeObserver(observer)
            ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
        }

    }

    private val logger: ILogger = ServiceProvider.getLogger(App::class)

    /**
     * Subject to override and onAttach base context begin
     *
     * @param base base context
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
    }

    /**
     * Overrided on creation, used to initialize application
     */
    override fun onCreate() {
        super.onCreate()

        PreferenceHelper.initialize(this)
        val useDarkTheme = PreferenceHelper.getInstance().getBoolean("useDarkTheme")

        // Night mode is set here, before any activity is created, so the first screen already uses
        // the chosen theme.
        if (useDarkTheme) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        // Must be assigned before configureStorage, which passes this context to the storage
        // provider's configure call.
        context = this

        // Configure storage
        configureStorage()

        refreshUserTemperatureUnit()

        ProcessLifecycleOwner.get().lifecycle.addObserver(JobServerObserver(logger, applicationContext))

    }

    /**
     * Method that configures storage provider mechanism
     *
     */
    private fun configureStorage() {

        logger.debug("Starting in time zone: [${DateTime.timeZone}] with date: [${DateTime.utcNow}]")

        /**
         * Configuration provider
         *
         */
        val configurationProvider: IConfigurationProvider by ServiceProvider.fetch.instance()

        /**
         * Storage provider
         *
         */
        val storageProvider: IStorageProvider by ServiceProvider.fetch.instance()

        storageProvider.configure(context)

        logger.debug("Pulling system versions")

        val appVersion = configurationProvider.getConfiguration(ConfigurationOption.VERSION_NAME.name).toString()
        val appStorageVersion = storageProvider.getVersion()

        logger.debug("Detected: app version-${appVersion} & app storage-${appStorageVersion}")

        // The comparison ignores case, so any other change of version name, e.g. stored "1.2.0"
        // against app "1.3.0", clears all stored data and then records "1.3.0".
        if (!appStorageVersion.equals(appVersion, ignoreCase = true)) {

            logger.debug("Flushing storage")
            storageProvider.flush()

            logger.debug("Changing app storage version from ${appStorageVersion} to $appVersion")
            storageProvider.setVersion(appVersion)

        }

        // Reset on every launch so a refresh can be triggered again after startup.
        isRefreshed = false
        logger.debug("Setting refresh job trigger to: $isRefreshed")
    }

    private fun refreshUserTemperatureUnit(){
        // The delegate resolves the provider only on first access, which here happens inside the
        // coroutine on the Default dispatcher.
        val temperatureProvider: ITemperatureProvider by ServiceProvider.fetch.instance()

        // The scope is not tied to any lifecycle, so onCreate returns without waiting for the unit
        // refresh to finish.
        CoroutineScope(Dispatchers.Default).launch {
            temperatureProvider.refreshCurrentUnit()
        }
    }

    /**
     * WorkManager reads this configuration when it initialises on demand, logging only INFO and
     * above.
     */
    override fun getWorkManagerConfiguration(): Configuration =
        Configuration.Builder()
                .setMinimumLoggingLevel(Log.INFO)
                .build()

}
