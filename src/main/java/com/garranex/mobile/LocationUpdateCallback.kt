/*
 * Subclasses the Play services LocationCallback, overriding onLocationResult with an empty body.
 */
package com.garranex.mobile

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

class LocationUpdateCallback() : LocationCallback() {

    override fun onLocationResult(location: LocationResult) {
    }
}
