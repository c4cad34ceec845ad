/*
 * Holds one device's identifier, endpoint and MAC as a serializable record that can be built from
 * a network configuration response.
 */
package com.garranex.mobile.core.providers.common.storage.models

import com.garranex.mobile.core.network.frames.messages.DeviceConfigurationResponse
import kotlinx.serialization.Serializable

@Serializable
data class DeviceConfiguration(
    val identifier: String,
    val endpoint: String,
    val mac: String
) {
    companion object {
        /**
         * Hands the whole conversion to the response type's fromDeviceFrame.
         */
        fun create(response: DeviceConfigurationResponse): DeviceConfiguration {
            return DeviceConfigurationResponse.fromDeviceFrame(response)
        }
    }
}
