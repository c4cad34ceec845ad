/*
 * Base for coroutine workers started by JobServer. doWork runs the subclass's executeInternal on
 * the IO dispatcher and logs any throwable under the subclass name. It then returns getResult
 * whether or not the work threw.
 */
package com.garranex.mobile.core.providers.common.jobs

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

abstract class JobServerWorker<T : Any>(appContext: Context, workerParams: WorkerParameters) : CoroutineWorker(appContext, workerParams) {
    /**
     * This runs during construction and calls the abstract getName, so overrides must not read
     * subclass fields, which are still unset.
     */
    protected var logger: ILogger = ServiceProvider.getLogger(getName())

    protected abstract fun getName(): KClass<T>
    protected abstract fun getResult(): Result
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            executeInternal()
        } catch (e: Throwable) {
            logger.error("[${getName().simpleName}] Failed", e)
        }
        return@withContext getResult()
    }

    protected abstract suspend fun executeInternal()
}
