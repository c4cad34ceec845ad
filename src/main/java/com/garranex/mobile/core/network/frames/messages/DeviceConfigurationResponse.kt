/*
 * Turns a device frame that carries configuration into a DeviceConfiguration model. The data class
 * binds the prefixed wire field names to the frame interface. fromDeviceFrame accepts any
 * IDeviceFrameResponse and builds the model from its device identifier plus the endpoint and mac
 * parameters in its payload.
 */
package com.garranex.mobile.core.network.frames.messages

import com.garranex.mobile.core.network.frames.IDeviceFrameResponse
import com.garranex.mobile.core.network.frames.content.DeviceFrameContent
import com.garranex.mobile.core.providers.common.storage.models.DeviceConfiguration
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceConfigurationResponse(
    @SerialName("_terma_message_identifier")
    override val id: String,
    @SerialName("_terma_message_type")
    override val type: String,
    @SerialName("_terma_message_sender")
    override val sender: String,
    @SerialName("_terma_message_payload")
    override val payload: DeviceFrameContent? = null,
    @SerialName("_terma_message_device_identifier")
    override val deviceIdentifier: String
) : IDeviceFrameResponse {
    companion object Extensions {
        private const val endpoint = "device-endpoint"
        private const val mac = "device-mac"

        fun fromDeviceFrame(response: IDeviceFrameResponse): DeviceConfiguration {
            // A frame without a payload throws rather than yielding a partial configuration.
            val payload = response.payload ?: throw Exception("Missing parameters in ${DeviceConfigurationResponse::class.simpleName}")

            return DeviceConfiguration(
                response.deviceIdentifier,
                payload.getParam(endpoint),
                payload.getParam(mac)
            )
        }

        /**
         * single throws when no parameter matches or more than one does; names compare
         * case-insensitively, so "Device-MAC" alongside "device-mac" fails.
         */
        private fun DeviceFrameContent.getParam(name: String): String {
            return this.parameters.single { it.name.equals(name, ignoreCase = true) }.value
        }
    }
}
