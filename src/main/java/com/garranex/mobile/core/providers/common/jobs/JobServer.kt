/*
 * Schedules and cancels background jobs through WorkManager. fire enqueues one delayed one-time
 * request per worker class, using the class simple name as both the tag and the unique work name.
 * cancel drops all work. The manager is looked up from the context on every access, so WorkManager
 * must already be initialized (jobServer does this).
 */
package com.garranex.mobile.core.providers.common.jobs

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import java.util.concurrent.TimeUnit

class JobServer private constructor(
    val context: Context
) {
    val logger = ServiceProvider.getLogger(JobServer::class)

    val manager: WorkManager
        get() = WorkManager.getInstance(context)

    inline fun <reified TType: JobServerWorker<TType>> fire(secondsDelay: Long = 0) {
        val worker = TType::class.simpleName!!
        val request = OneTimeWorkRequestBuilder<TType>()
            .setInitialDelay(secondsDelay, TimeUnit.SECONDS)
            .setBackoffCriteria(BackoffPolicy.LINEAR,secondsDelay,TimeUnit.SECONDS)
            .addTag(worker)
            .build()
        // REPLACE cancels a pending request with the same name, so firing one worker twice leaves
        // only the latest run queued.
        manager.enqueueUniqueWork(worker,ExistingWorkPolicy.REPLACE, request)
        logger.debug("Job(${request.id}) [$worker] Starting job with delay $secondsDelay [s]")
    }

    fun cancel() {
        logger.debug("Job(Cancelling jobs)")
        manager.cancelAllWork()
    }

    companion object Factory{
        var isConfigured = false
        fun get(context: Context) = JobServer(context)
    }
}
