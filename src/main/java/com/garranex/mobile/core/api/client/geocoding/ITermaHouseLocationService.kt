/*
 * Declares the lookups the app makes for a place: coordinates to a name, a street, city and
 * country to coordinates, and the current weather at a pair of coordinates. Every call is a
 * suspend function, so it must be run from a coroutine, and each returns its own response payload
 * type from the internal location requests package.
 */
package com.garranex.mobile.core.api.client.geocoding

import com.github.kittinunf.fuel.core.FuelError
import com.garranex.mobile.core.api.internal.requests.location.ForwardGeocodingResponsePayload
import com.garranex.mobile.core.api.internal.requests.location.GetCurrentWeatherResponsePayload
import com.garranex.mobile.core.api.internal.requests.location.ReverseGeocodingResponsePayload

interface ITermaHouseLocationService {
    /**
     * Perform reverse geocoding, turning coordinates into a name.
     * @param latitude The latitude for the address.
     * @param longitude The longitude for the address.
     *
     * @return The reverse geocoded address information.
     */
    suspend fun performReverseGeoCoding(latitude: Double, longitude: Double): ReverseGeocodingResponsePayload

    /**
     * Perform forward geocoding, turning an address into coordinates.
     * @param street The street of the address.
     * @param city The city of the address.
     * @param country The country of the address.
     *
     * @return The forward geocoded address information.
     */
    @Throws(FuelError::class)
    suspend fun performForwardGeoCoding(
        street: String,
        city: String,
        country: String
    ): ForwardGeocodingResponsePayload

    /**
     * Fetch the current weather for a location.
     * @param latitude: The latitude to get weather for.
     * @param longitude: The longitude to get weather for.
     *
     * @return Current weather info for the location.
     */
    suspend fun getCurrentWeather(
        latitude: Double,
        longitude: Double
    ): GetCurrentWeatherResponsePayload
}
