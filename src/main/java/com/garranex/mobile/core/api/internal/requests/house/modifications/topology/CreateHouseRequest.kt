/*
 * Models a create-house request: a required name and time zone, optional coordinates and address,
 * and the base class given the CreateHouse type plus a UTC timestamp.
 */
package com.garranex.mobile.core.api.internal.requests.house.modifications.topology

import com.garranex.mobile.core.api.internal.requests.house.base.HouseModificationInnerRequest
import com.garranex.mobile.core.api.models.house.HouseModificationRequestType
import com.garranex.mobile.core.providers.extensions.DateTime
import kotlinx.serialization.Serializable

/**
 * DateTime.utcNow is read whenever an instance is built, and every nullable field defaults to
 * null.
 */
@Serializable
data class CreateHouseRequest(
        val name: String,
        val timeZone: String,
        val latitude: Double? = null,
        val longitude: Double? = null,
        val streetAddress: String? = null,
        val city: String? = null,
        val country: String? = null,
) : HouseModificationInnerRequest(DateTime.utcNow, HouseModificationRequestType.CreateHouse)
