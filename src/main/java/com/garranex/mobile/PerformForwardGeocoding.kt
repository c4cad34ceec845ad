/*
 * Looks up a street, city and country through the location service and passes any result to the
 * given activity.
 */
package com.garranex.mobile

import com.garranex.mobile.core.api.GarraNexClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CreateHouseLocalizationActivity.performForwardGeocoding(street: String, city: String, country: String, that: CreateHouseLocalizationActivity) {
    try {
        val geocodingResult = GarraNexClient.locationService.performForwardGeoCoding(street, city, country)
        // Applied on the main thread; the lookup runs on the caller's dispatcher.
        withContext(Dispatchers.Main) {
            that.applyForwardGeocodingResult(geocodingResult, that)
        }
    } catch (exception: Throwable) {
        // Geocoding failures are ignored.
    }
}
