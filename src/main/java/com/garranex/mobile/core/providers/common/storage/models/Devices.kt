/*
 * Wraps a mutable, serializable list of device configurations as a JsonStorageEntity, with an
 * empty default.
 */
package com.garranex.mobile.core.providers.common.storage.models

import com.garranex.mobile.core.providers.common.storage.engine.JsonStorageEntity
import kotlinx.serialization.Serializable

@Serializable
data class Devices(
    var deviceConfigurations: MutableList<DeviceConfiguration>
) : JsonStorageEntity() {

    companion object {
        /**
         * Starts from an empty ArrayList, so callers can add configurations to it directly.
         */
        fun default(): Devices {
            return Devices(
                deviceConfigurations = arrayListOf()
            )
        }
    }

}
