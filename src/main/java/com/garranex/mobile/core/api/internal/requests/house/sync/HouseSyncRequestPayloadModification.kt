/*
 * Pairs an integer ack with a house modification payload so kotlinx.serialization encodes and
 * decodes them as one object.
 */
package com.garranex.mobile.core.api.internal.requests.house.sync

import com.garranex.mobile.core.api.internal.requests.house.base.HouseModificationRequestPayload
import kotlinx.serialization.Serializable

@Serializable
data class HouseSyncRequestPayloadModification(
    var ack: Int,
    var requestPayload: HouseModificationRequestPayload
)
