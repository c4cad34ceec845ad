/*
 * Turns crash data passed in an intent into a report dialog and then restarts the app. The
 * constructor reads the crash message and details from intent extras, and it resolves the
 * localization and reporter services through the service provider. A caller checks hasErrorToShow,
 * then calls showErrorDialog, which stops running jobs and shows the dialog on a separate looper
 * thread. Either button runs sendReport, which may upload the details and then starts
 * SplashActivity and kills the app.
 */
package com.garranex.mobile.view.components.common.handlers

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.core.content.ContextCompat
import com.garranex.mobile.R
import com.garranex.mobile.SplashActivity
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.localization.ILocalizationProvider
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import com.garranex.mobile.core.services.issues.IReporterService
import com.garranex.mobile.view.components.common.services.ToastService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.kodein.di.generic.instance

/**
 * Resolve app exception if will be caught
 */
class ExceptionHandlerResolver(intent: Intent) {

    private val logger: ILogger = ServiceProvider.getLogger(ExceptionHandlerResolver::class)
    /**
     * A null message means no crash was passed in, and hasErrorToShow relies on that.
     */
    val errorMessage: String? = intent.getStringExtra("UNCAUGHT_EXCEPTION_MESSAGE")
    val errorDetails: String? = intent.getStringExtra("UNCAUGHT_EXCEPTION_DETAILS")

    private val localizationProvider by ServiceProvider.fetch.instance<ILocalizationProvider>()
    private val reporterService by ServiceProvider.fetch.instance<IReporterService>()

    /**
     * These strings are translated when the resolver is constructed, so the delegated localization
     * provider is resolved at that point.
     */
    val reportSendingSucces = localizationProvider.translate(R.string.report_crash_alert_report_processing)
    val reportSendingFailure = localizationProvider.translate(R.string.report_crash_alert_report_processing_fail)

    /**
     * Timeout in seconds handed to sendCrashReport.
     */
    val reportSendingTimeoutSeconds = 7
    /**
     * Pause after the failure toast so the user can see it before the app is killed.
     */
    private val reportSendingErrorTimeoutMillis = 2000L

    /**
     * Is there an error to show to user?
     */
    fun hasErrorToShow(): Boolean {
        return errorMessage != null
    }

    /**
     * Show crash dialog to user
     * @param context Current context
     */
    fun showErrorDialog(context: Context) {
        logger.debug("Starting error report alert")
        AppManager.killJobs()

        val builder = AlertDialog.Builder(context)

        // The dialog runs on its own thread with a prepared Looper, so it does not need the main
        // thread. Looper.loop blocks this thread to dispatch the button clicks.
        object : Thread() {
            override fun run() {
                Looper.prepare()

                builder.setTitle(errorMessage)

                builder.create()

                // runBlocking holds the dialog thread until sendReport finishes, and sendReport
                // ends by killing the app.
                builder.setNegativeButton(localizationProvider.translate(R.string.report_crash_alert_cancel_button)) {_, _ ->  runBlocking { sendReport(this@ExceptionHandlerResolver, context, false) }}

                builder.setPositiveButton(localizationProvider.translate(R.string.report_crash_alert_report_button)) { _, _ -> runBlocking { sendReport(this@ExceptionHandlerResolver, context, true) }}

                builder.show()

                Looper.loop()
            }
        }.start()
    }

    companion object {
        /**
         * Send crash report on backend or not, then restart the app
         * @param exceptionHandlerResolver Resolver of crash error
         * @param context Current context
         * @param send Send report on backend or not
         */
        private suspend fun sendReport(exceptionHandlerResolver: ExceptionHandlerResolver, context: Context, send: Boolean) {
            // Cancel passes false, which skips the upload but still restarts the app.
            if (send){
                exceptionHandlerResolver.logger.debug("Sending...")
                withContext(Dispatchers.Main) {
                    ToastService.toast(exceptionHandlerResolver.reportSendingSucces)
                }

                val sendingResult = withContext(Dispatchers.IO) {
                    // errorDetails must be non-null here because of the !! operator. The call runs
                    // on the IO dispatcher and returns whether sending succeeded within the 7
                    // second timeout.
                    exceptionHandlerResolver.reporterService.sendCrashReport(exceptionHandlerResolver.errorDetails!!, exceptionHandlerResolver.reportSendingTimeoutSeconds)
                }

                if (!sendingResult) {
                    withContext(Dispatchers.Main) {
                        ToastService.toast(exceptionHandlerResolver.reportSendingFailure)
                    }
                    delay(exceptionHandlerResolver.reportSendingErrorTimeoutMillis)
                }

                exceptionHandlerResolver.logger.debug("Sending, success: $sendingResult")
            }

            exceptionHandlerResolver.logger.debug("st ac")
            // The new launch starts at SplashActivity before the current process is killed.
            ContextCompat.startActivity(context, Intent(context, SplashActivity::class.java), null)
            exceptionHandlerResolver.logger.debug("Kill app")
            AppManager.killApp()
        }
    }
}
