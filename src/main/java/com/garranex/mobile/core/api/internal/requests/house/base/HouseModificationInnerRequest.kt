package com.garranex.mobile.core.api.internal.requests.house.base

import com.beust.klaxon.TypeFor
import com.garranex.mobile.core.api.models.house.HouseModificationRequestType
import kotlinx.serialization.Serializable

/**
 * Klaxon reads the "objectType" field and asks the adapter which subclass to build.
 */
@TypeFor(
    field = "objectType",
    adapter = HouseModificationInnerRequestTypeAdapter::class
)
@Serializable
open class HouseModificationInnerRequest(
    val createdAt: String,
    val objectType: HouseModificationRequestType
)
