/*
 * Helpers that stop the app: one cancels the job server through JobServerObserver and logs any
 * failure instead of throwing, the other logs and ends the process with status 1.
 */
package com.garranex.mobile.view.components.common.handlers

import android.os.Process
import com.garranex.mobile.App
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.jobs.JobServerObserver
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import kotlin.system.exitProcess

internal object AppManager {
    //region Fields
    private val logger: ILogger = ServiceProvider.getLogger(AppManager::class)
    //endregion

    fun killApp() {
        logger.debug("Killing current application...")
        exitProcess(status = 1)
        Process.killProcess(Process.myPid())
    }

    fun killJobs(){
        logger.debug("Killing job server...")
        try {
            JobServerObserver.cancel(logger, App.context)
        } catch (e: Throwable) {
            logger.debug("Killing job server, failed: ${e.message}...")
        }
    }
}
