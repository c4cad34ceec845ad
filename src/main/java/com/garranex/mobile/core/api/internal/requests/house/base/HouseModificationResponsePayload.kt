/*
 * Carries the house model returned after a house modification request.
 */
package com.garranex.mobile.core.api.internal.requests.house.base

import com.garranex.mobile.core.api.internal.IPayload
import com.garranex.mobile.core.api.models.house.HouseModel
import kotlinx.serialization.Serializable

/**
 * A missing houseTopology decodes to null.
 */
@Serializable
data class HouseModificationResponsePayload(
    var houseTopology: HouseModel? = null
): IPayload
