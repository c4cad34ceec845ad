/*
 * Applies a forward geocoding response to the house localization screen: when no location is found
 * it shows a toast, nulls both stored coordinates and clears the map; otherwise it places a marker
 * at the returned latitude and longitude.
 */
package com.garranex.mobile

import com.garranex.mobile.core.api.internal.requests.location.ForwardGeocodingResponsePayload
import com.garranex.mobile.view.components.common.services.ToastService

fun CreateHouseLocalizationActivity.applyForwardGeocodingResult(
    result: ForwardGeocodingResponsePayload,
    owner: CreateHouseLocalizationActivity
) {
    if (!result.locationFound) {
        // clear the stored location and the map markers
        ToastService.toast(
            owner,
            owner.getString(R.string.create_house_location_not_found)
        )

        location = location.copy(null, null)

        mMap.clear()
    } else {
        setMarker(result.latitude, result.longitude, 10f)
    }
}
