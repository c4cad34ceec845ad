/*
 * Finishing the activity is the only step taken here.
 */
package com.garranex.mobile

internal suspend fun CreateHouseLocalizationActivity.updateHouseLocation() {
    finish()
}
