/*
 * Reverse-geocodes the device location, then places the marker at camera zoom 15.
 */
package com.garranex.mobile

import android.location.Location

internal suspend fun CreateHouseLocalizationActivity.updateCurrentLocation(location: Location) {
    this.performReverseGeoCoding(location.latitude, location.longitude, 15f)
}
