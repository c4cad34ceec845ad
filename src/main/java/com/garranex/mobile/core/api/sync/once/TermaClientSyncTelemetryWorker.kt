/*
 * Refreshes telemetry for the currently selected house, with no server sync and no topology
 * cleanup. Unlike the house sync worker, it ignores App.isRefreshed and refreshes on every run.
 * Exceptions are logged and swallowed.
 */
package com.garranex.mobile.core.api.sync.once

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.providers.common.jobs.JobServerWorker

class TermaClientSyncTelemetryWorker(appContext: Context, workerParams: WorkerParameters) : JobServerWorker<TermaClientSyncTelemetryWorker>(appContext, workerParams) {


   override fun getName() = TermaClientSyncTelemetryWorker::class

   override suspend fun executeInternal() {
      try {
         logger.debug("Trying to get house data...")
         val currentHouse = GarraNexClient.houseService.getCurrentHouse()
         // A missing current house is only logged and is not treated as a failure.
         if (currentHouse != null) {
            logger.debug("Trying to get house data, requesting device/api data.")
            GarraNexClient.houseStatusService.refreshHouseTelemetry(currentHouse)
            logger.debug("Trying to get house data, refreshed")
         } else {
            logger.debug("Trying to get house data, failed. No house selected.")
         }
      } catch (ex: Throwable) {
         logger.error("Trying to get house data, failed", ex)
      } finally {
         logger.debug("Trying to get house data, completed")
      }
   }

   /**
    * Reports success even when the refresh threw or no house was selected.
    */
   override fun getResult(): ListenableWorker.Result {
      return ListenableWorker.Result.success()
   }

}
