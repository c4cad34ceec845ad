/*
 * Ties jobs to the app lifecycle. When the observed lifecycle stops, it clears App.isRefreshed and
 * cancels all WorkManager work.
 */
package com.garranex.mobile.core.providers.common.jobs

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.garranex.mobile.App
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger

class JobServerObserver(
    private val logger: ILogger,
    private val ctx: Context
) : LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onEnterBackground() {
        App.isRefreshed = false
        JobServerObserver.cancel(logger, ctx)
        logger.debug("Setting refresh job trigger to: ${App.isRefreshed}")
    }

    companion object Tools {
        /**
         * Gives code outside the lifecycle the same way to cancel all jobs. Going through
         * jobServer ensures WorkManager is initialized before cancelAllWork.
         */
        fun cancel(logger: ILogger, ctx: Context) {
            logger.debug("Stopping jobs")
            ctx.jobServer(logger).cancel()
            logger.debug("Stopping jobs, done")
        }
    }

}
