/*
 * Serializable house member: name, role, optional coordinates and location-tracking consent.
 */
package com.garranex.mobile.core.api.models.house

import kotlinx.serialization.Serializable

/**
 * Only the coordinates have defaults, so they may be absent when decoding.
 */
@Serializable
data class HouseUserModel(
    var userName: String,
    var role: UserHouseRole,

    var currentLocationLatitude: Double? = null,
    var currentLocationLongitude: Double? = null,

    var allowedLocationTracking: Boolean,
)
