package com.garranex.mobile.core.services.issues

import android.content.Intent
import com.garranex.mobile.core.api.internal.requests.reports.MobileCrashProperties

/**
 * getPhoneInformations and savePhoneInformations run synchronously and may throw. The send methods
 * suspend, stop after timeoutSeconds (15 by default) and report success as a Boolean.
 */
interface IReporterService {

    /**
     * Get phone informations about app and device when last error occurs
     * @param e Fatal exception
     */
    @Throws
    fun getPhoneInformations(e: Throwable?): MobileCrashProperties

    /**
     * Save phone informations about app and device when last error occurs
     * @param intent Phone intent handler
     * @param exception Fatal exception
     */
    @Throws
    fun savePhoneInformations(intent: Intent, exception: Throwable?)

    /**
     * Send a crash report for deeper log analysis
     * @param details Message to associate with crash report
     * @param timeoutSeconds Maximum timeout before failure
     */
    suspend fun sendCrashReport(
        details: String,
        timeoutSeconds: Int = 15
    ): Boolean

    /**
     * Send a user report for log analysis
     * @param deviceIdentifier Device identifier
     * @param details Message to associate with user report
     * @param timeoutSeconds Maximum timeout before failure
     */
    suspend fun sendUserReport(
        deviceIdentifier: String,
        details: String,
        timeoutSeconds: Int = 15
    ): Boolean
}
