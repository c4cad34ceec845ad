/*
 * Forwards a map position's latitude and longitude to performReverseGeoCoding, suspending until
 * that call returns.
 */
package com.garranex.mobile

import com.google.android.gms.maps.model.LatLng

suspend fun CreateHouseLocalizationActivity.reverseGeocodePosition(position: LatLng) {
    performReverseGeoCoding(
        position.latitude,
        position.longitude
    )
}
