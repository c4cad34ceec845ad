/*
 * Holds a house identifier and its list of modifications as a serializable payload for house sync
 * requests.
 */
package com.garranex.mobile.core.api.internal.requests.house.sync

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

@Serializable
public data class HouseSyncRequestPayload(
    var houseIdentifier: String,
    var modifications: MutableList<HouseSyncRequestPayloadModification>
) : IPayload
