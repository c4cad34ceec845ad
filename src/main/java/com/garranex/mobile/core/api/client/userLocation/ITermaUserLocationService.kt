package com.garranex.mobile.core.api.client.userLocation

/**
 * Neither method returns a result, so callers cannot tell whether an update or toggle succeeded.
 */
interface ITermaUserLocationService {

    /**
     * Updates the user location.
     * @param latitude new value of latitude
     * @param longitude new value of longitude
     */
    fun updateUserLocation(latitude: Double, longitude: Double)

    /**
     * Enables or disables location tracking.
     * @param allow flag to start tracking location
     */
    fun allowLocationTracking(allow: Boolean)
}
