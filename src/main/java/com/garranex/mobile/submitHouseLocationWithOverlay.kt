/*
 * Runs the house location submission inside the progress overlay's onCallback: in edition mode it
 * updates the house location, otherwise it sends the create-house request with false.
 */
package com.garranex.mobile

import android.widget.FrameLayout
import com.garranex.mobile.view.components.common.onCallback

suspend fun CreateHouseLocalizationActivity.submitHouseLocationWithOverlay(
    owner: CreateHouseLocalizationActivity
) {
    val overlay = findViewById<FrameLayout>(R.id.progress_overlay)

    overlay.onCallback {
        if (context.houseLocalizationEditionMode) {
            updateHouseLocation(owner)
        } else {
            sendCreateHouseRequest(owner, false)
        }
    }
}
