/*
 * Handles exceptions that no thread caught. It logs the error, cancels the job server, and starts
 * SplashActivity in a new task. The reporter service puts phone and error details into the intent.
 * The process then ends. Because killApp sits in the finally block, the process is ended even when
 * the restart step throws something other than InterruptedException.
 */
package com.garranex.mobile.view.components.common.handlers

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.garranex.mobile.SplashActivity
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import com.garranex.mobile.core.services.issues.IReporterService
import org.kodein.di.generic.instance

/**
 * Handlers for uncaught exceptions
 * @param context Android context
 * */
class GlobalExceptionHandler(private val context : Context) : Thread.UncaughtExceptionHandler {
    //region Fields
    private val logger: ILogger = ServiceProvider.getLogger(GlobalExceptionHandler::class)
    /**
     * Resolved lazily from the container on first access, which here happens only inside the crash
     * path.
     */
    private val reporterService : IReporterService by ServiceProvider.fetch.instance()
    //endregion

    override fun uncaughtException(thread: Thread, exception: Throwable?) {
        logger.debug("Uncaught Exception!")
        // The exception may be null; then only the debug line is logged, and null is what the
        // reporter service receives.
        if(exception != null) logger.error(exception.message ?: "No exception message.", exception)

        try {
            //error handling
            AppManager.killJobs()

            logger.debug("Restarting application with error info...")
             val restartIntent = Intent(context, SplashActivity::class.java)
                 .apply {
                     // The context is the application's, so the restart needs a task of its own.
                     addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                     reporterService.savePhoneInformations(this, exception)
                 }
             ContextCompat.startActivity(context, restartIntent, null)
        } catch (e: InterruptedException) {
            logger.debug("Interrupted : ${e.message}")
        } finally {
            logger.debug("Killing current application...")
            AppManager.killApp()
        }
    }
}
