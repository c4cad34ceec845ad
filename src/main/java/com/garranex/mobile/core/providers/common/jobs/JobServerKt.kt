/*
 * Gives any Context a JobServer. On the first call in a process, it initializes WorkManager with
 * INFO-level logging and sets the shared JobServer.isConfigured flag, so later calls skip that
 * step and only build a new JobServer.
 */
@file:JvmName("JobServerKt")

package com.garranex.mobile.core.providers.common.jobs

import android.content.Context
import android.util.Log
import androidx.work.Configuration
import androidx.work.WorkManager
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger

fun Context.jobServer(logger: ILogger): JobServer {
    if(!JobServer.isConfigured){
        logger.debug("Configure work manager instance...")
        WorkManager.initialize(
            this,
            Configuration.Builder()
                .setMinimumLoggingLevel(Log.INFO)
                .build()
        )
        JobServer.isConfigured = true
    }

    return JobServer.get(this)
}
