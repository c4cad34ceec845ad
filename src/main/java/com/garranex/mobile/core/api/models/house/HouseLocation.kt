/*
 * Serializable house location with optional coordinates and address parts, each defaulting to
 * null.
 */
package com.garranex.mobile.core.api.models.house

import kotlinx.serialization.Serializable

@Serializable
data class HouseLocation(
    var latitude: Double? = null,
    var longitude: Double? = null,
    var streetAddress: String? = null,
    var city: String? = null,
    var country: String? = null
) {

    fun isLocationSet(): Boolean{
        // True only when both coordinates are non-null; the address fields don't count.
        return !(latitude == null || longitude == null)
    }


}
