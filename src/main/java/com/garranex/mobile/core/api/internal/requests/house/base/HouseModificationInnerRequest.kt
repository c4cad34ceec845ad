package com.garranex.mobile.core.api.internal.requests.house.base

import com.garranex.mobile.core.api.models.house.HouseModificationRequestType
import kotlinx.serialization.Serializable

/**
 * Written with the serializer of the concrete request class (see RuntimeTypeSerializer); a stored
 * request is read back as the class its request type names.
 */
@Serializable
open class HouseModificationInnerRequest(
    val createdAt: String,
    val objectType: HouseModificationRequestType
)
