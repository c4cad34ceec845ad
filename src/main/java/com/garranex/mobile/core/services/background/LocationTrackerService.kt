/*
 * Tracks the device position with the fused location provider and reports each update to the user
 * location service of GarraNexClient. startLocationTracking registers one shared callback and
 * stopLocationTracking removes that same instance, so both must be called on the same object. The
 * request polls at balanced power every 10 minutes, at most every 5. It only fires after the
 * device moves a fifth of the smallest house range, and it fetches the house list synchronously
 * when none is given.
 */
package com.garranex.mobile.core.services.background

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.garranex.mobile.App
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class LocationTrackerService {

    private val logger: ILogger = ServiceProvider.getLogger(this::class)
    private val locationClient = LocationServices.getFusedLocationProviderClient(App.context)

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            // Results without a location are skipped, and only the last location of a batch is sent.
            if (locationResult != null) {
                logger.debug("Updating user's location")
                val location = locationResult.lastLocation ?: return

                GarraNexClient.userLocationService.updateUserLocation(location.latitude, location.longitude)
            }
        }
    }

    fun startLocationTracking() {
        // Building the request here without houses makes getLocationRequest block this thread on a
        // house fetch, and a null looper means callbacks arrive on the calling thread's looper.
        locationClient.requestLocationUpdates(getLocationRequest(), locationCallback, null)

        logger.debug("Location tracking service has started")
    }

    fun stopLocationTracking() {
        // Only the exact callback instance registered in startLocationTracking is removed, which
        // is why it is held as a field.
        locationClient.removeLocationUpdates(locationCallback)

        logger.debug("Location tracking service has stopped")
    }

    companion object {

        /**
         * Used when no house yields a range, for instance an empty list, which gives a
         * displacement of 1000 m.
         */
        private const val defaultHouseRangeInMeters = 5000.0

        fun getLocationRequest(houses: List<HouseModel>? = null): LocationRequest {

            // runBlocking holds the caller until the IO fetch returns, and an exception thrown by
            // the fetch propagates out of getLocationRequest.
            val smallestDisplacement = calculateSmallestDisplacement(houses ?: runBlocking {
                withContext(Dispatchers.IO) {
                    GarraNexClient.houseService.getAllHouses()
                }
            })

            return LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                .setInterval(600000) // 10 minutes
                .setFastestInterval(300000) // 5 minutes
                .setSmallestDisplacement(smallestDisplacement)
        }

        /**
         * Example: ranges of 200 m and 1000 m give a minimum of 200 m, so the displacement is 40
         * m.
         */
        private fun calculateSmallestDisplacement(houses: List<HouseModel>): Float {
            // This way it ensures that we are able to check if a user is inside the most house range as possible.
            val minDistance = houses.minByOrNull { it.configuration.locationHouseRangeInMeters }
            val minDistanceInMeters = minDistance?.configuration?.locationHouseRangeInMeters ?: defaultHouseRangeInMeters

            // 0.2f is the threshold for displacement.
            return (minDistanceInMeters.toString().toFloat() * 0.2f)
        }
    }
}
