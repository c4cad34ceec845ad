/*
 * Runs location tracking inside an Android started service. onCreate builds a
 * LocationTrackerService and starts tracking on a separate worker thread that has its own Looper,
 * and onDestroy stops tracking. The companion start and stop functions send explicit intents
 * through App.context, so callers never build the intent themselves.
 */
package com.garranex.mobile.core.services.background

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.Looper

import com.garranex.mobile.App
import com.garranex.mobile.core.providers.common.container.ServiceProvider

class BackgroundLocationUpdateService : Service() {
    private val logger = ServiceProvider.getLogger(BackgroundLocationUpdateService::class)
    /**
     * Set in onCreate before the worker thread starts; onDestroy reads it, so it depends on
     * onCreate having run first.
     */
    lateinit var service: LocationTrackerService

    override fun onCreate() {
        super.onCreate()

        logger.debug("Starting user location update background service")

        this.service = LocationTrackerService()

        object : Thread() {
            override fun run() {
                try {
                    // Gives this worker thread a message queue, so looper-based work started from
                    // it has a thread to run on.
                    Looper.prepare()

                    logger.debug("Starting user location update background service - starting")

                    this@BackgroundLocationUpdateService.service.startLocationTracking()

                    logger.debug("Starting user location update background service - done")
                } catch (e: Throwable) {
                    logger.debug("Starting user location update background service - $e")
                } finally {
                    // Runs in finally, so the thread keeps handling messages even if starting
                    // tracking threw; the call blocks for the rest of the thread's life.
                    Looper.loop()
                }
            }
        }.start()
    }

    override fun onDestroy() {
        logger.debug("Destroying user location update background service")

        service.stopLocationTracking()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    companion object {
        fun start() {
            App.context.startService(Intent(App.context, BackgroundLocationUpdateService::class.java))
        }

        fun stop() {
            App.context.stopService(Intent(App.context, BackgroundLocationUpdateService::class.java))
        }
    }
}
