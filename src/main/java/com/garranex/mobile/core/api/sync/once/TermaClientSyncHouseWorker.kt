/*
 * Runs a one-time full house sync with the server, and does nothing while App.isRefreshed is
 * already set. It syncs and fetches the houses, then for the current house deletes stored
 * telemetry whose serial number no longer matches any of that house's devices. Next it prunes the
 * network device store and refreshes the house telemetry, and only then sets the flag. Every
 * Throwable is logged and swallowed, so getResult reports success whatever happened.
 */
package com.garranex.mobile.core.api.sync.once

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.garranex.mobile.App
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.models.house.extensions.devices
import com.garranex.mobile.core.network.interfaces.IHouseNetworkDeviceServiceStore
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.jobs.JobServerWorker
import com.garranex.mobile.core.services.house.ITelemetryStoreService
import org.kodein.di.generic.instance

class TermaClientSyncHouseWorker(appContext: Context, workerParams: WorkerParameters) : JobServerWorker<TermaClientSyncHouseWorker>(appContext, workerParams) {

   override fun getName() = TermaClientSyncHouseWorker::class

   override suspend fun executeInternal() {
      logger.debug("Checking refresh job trigger, is refreshed ${App.isRefreshed}")
      // The flag is set only after a complete pass, so a run that throws or finds no current house
      // leaves it false and a later run tries again.
      if (App.isRefreshed) {
         logger.debug("syncing, skipped.")
         return
      }

      try {
         logger.debug("syncing...")
         GarraNexClient.houseService.sync()

         logger.debug("pulling fresh house topology...")
         val houses = GarraNexClient.houseService.get()
         // With no houses, or with no current house (the early return), nothing is pruned or
         // refreshed and the flag stays unset.
         if (houses.any()) {
            val currentHouse = GarraNexClient.houseService.getCurrentHouse() ?: return

            logger.debug("pulling fresh house topology, checking if current telemetry has proper devices...")
            val allDevices = currentHouse.devices
            val devices = telemetryStore.get(currentHouse.identifier)
            devices.forEach { item ->
               val deviceInList = allDevices.any { d -> d.deviceIdentifier.equals(item.serialNumber, ignoreCase = true) }
               if (!deviceInList) {
                  logger.debug("pulling fresh house topology, device: ${item.serialNumber} is not in current house removing stashed telemetry...")
                  telemetryStore.deleteAndNotify(currentHouse, null, item.serialNumber)
               }
            }
            logger.debug("pulling fresh house topology, checking if current telemetry has proper devices, done")

            logger.debug("pulling fresh house topology, clear device endpoints details")
            networkStore.prune()

            logger.debug("pulling fresh house telemetry.")
            GarraNexClient.houseStatusService.refreshHouseTelemetry(currentHouse)

            // This is reached only if every call above returned without throwing.
            App.isRefreshed = true
            logger.debug("Setting refresh job trigger to: ${App.isRefreshed}")
         }
      } catch (ex: Throwable) {
         logger.error("Trying to sync with server, failed", ex)
      } finally {
         logger.debug("Trying to sync with server, completed")
      }
   }

   private val telemetryStore: ITelemetryStoreService by ServiceProvider.fetch.instance()

   private val networkStore: IHouseNetworkDeviceServiceStore by ServiceProvider.fetch.instance()

   /**
    * Always returns success because executeInternal catches every Throwable, so failures show up
    * only in the log and WorkManager does not retry.
    */
   override fun getResult(): ListenableWorker.Result {
      return ListenableWorker.Result.success()
   }

}
