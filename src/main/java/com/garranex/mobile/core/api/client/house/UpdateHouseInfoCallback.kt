/*
 * Writes the request's coordinates, city, country and street address into the model's location in
 * place, creating an empty HouseLocation first when none exists, and returns the same model.
 */
package com.garranex.mobile.core.api.client.house

import com.garranex.mobile.core.api.internal.requests.house.info.UpdateHouseInfoRequest
import com.garranex.mobile.core.api.models.house.HouseLocation
import com.garranex.mobile.core.api.models.house.HouseModel

internal class UpdateHouseInfoCallback(
    private val request: UpdateHouseInfoRequest,
) : (HouseModel) -> HouseModel {
    override fun invoke(it: HouseModel): HouseModel {
        // Makes the non-null assertions below hold.
        if (it.location == null) {
            it.location = HouseLocation()
        }
        it.location!!.latitude = request.latitude
        it.location!!.longitude = request.longitude
        it.location!!.city = request.city
        it.location!!.country = request.country
        it.location!!.streetAddress = request.streetAddress
        return it
    }
}
