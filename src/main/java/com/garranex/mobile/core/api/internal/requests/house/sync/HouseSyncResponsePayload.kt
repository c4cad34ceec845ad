/*
 * Holds a house sync reply: a house that may be null, a SyncModificationState and a mutable list
 * of SyncModification entries, all serializable.
 */
package com.garranex.mobile.core.api.internal.requests.house.sync

import com.garranex.mobile.core.api.internal.IPayload
import com.garranex.mobile.core.api.models.house.HouseModel
import kotlinx.serialization.Serializable

@Serializable
data class HouseSyncResponsePayload(
    val house: HouseModel?,
    var state: SyncModificationState,
    var syncModifications: MutableList<SyncModification>,
): IPayload
