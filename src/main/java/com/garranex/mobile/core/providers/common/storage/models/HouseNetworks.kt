/*
 * Serializable JsonStorageEntity wrapping a mutable list of HouseNetwork entries.
 */
package com.garranex.mobile.core.providers.common.storage.models

import com.garranex.mobile.core.providers.common.storage.engine.JsonStorageEntity
import kotlinx.serialization.Serializable

@Serializable
data class HouseNetworks(
    var list: MutableList<HouseNetwork>
) : JsonStorageEntity() {
    companion object {
        /**
         * Returns an empty ArrayList, so callers can add entries to list in place.
         */
        fun default(): HouseNetworks {
            return HouseNetworks(arrayListOf())
        }
    }
}
