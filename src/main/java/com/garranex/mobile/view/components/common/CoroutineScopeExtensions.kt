/*
 * Shows a loading overlay on the main thread, runs a suspend callback on the IO dispatcher and
 * returns its result, then hides the overlay on the main thread. The hide step sits in a finally
 * block, so it runs whether the callback returns or throws. A failure is logged and rethrown
 * unchanged. The View extension passes its receiver as the overlay.
 */
package com.garranex.mobile.view.components.common

import android.view.View
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.view.components.AnimationHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

suspend fun <T> onCallback( progressOverlay: View,
                            callback: suspend () -> T): T {
    val logger = ServiceProvider.getLogger(AnimationHelper::class)
    try {
        logger.debug("Lunching progress...")
        return coroutineScope {
            withContext(Dispatchers.Main) {
                AnimationHelper.showLoadingScreen(progressOverlay)
            }
            withContext(Dispatchers.IO) {
                try {
                    callback()
                } catch (ex: Throwable) {
                    logger.debug("Lunching progress, failed: " + ex + "...")
                    throw ex
                }
            }
        }

    } finally {
        logger.debug("Lunching progress, done.")
        // The main dispatcher is needed for the view call, since the callback ran on IO.
        withContext(Dispatchers.Main) {
            AnimationHelper.hideLoadingScreen(progressOverlay)
        }
    }
}

/**
 * Runs the callback behind this overlay, as [onCallback] does.
 */
@JvmName("onCallbackOverlay")
suspend fun <T> View.onCallback(callback: suspend () -> T): T = onCallback(this, callback)
