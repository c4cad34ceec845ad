/*
 * Runs the create-house step inside the progress overlay's onCallback: in location edition mode it
 * closes the activity, otherwise it sends the create-house request with true.
 */
package com.garranex.mobile

import android.widget.FrameLayout
import com.garranex.mobile.view.components.common.onCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun CreateHouseLocalizationActivity.submitCreateHouseWithOverlay(
    owner: CreateHouseLocalizationActivity
) {
    val overlay = findViewById<FrameLayout>(R.id.progress_overlay)

    overlay.onCallback {
        if (context.houseLocalizationEditionMode) {
            // finish has to run on the main thread, so the block switches to Dispatchers.Main
            // first.
            withContext(Dispatchers.Main) {
                finish()
            }
        } else {
            sendCreateHouseRequest(owner, true)
        }
    }
}
