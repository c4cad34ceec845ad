/*
 * Request frame whose fields serialize under _terma_message_ keys, built by a companion factory
 * from network information, with channel left mutable afterwards.
 */
package com.garranex.mobile.core.network.frames.messages

import com.garranex.mobile.core.network.frames.IDeviceFrameRequest
import com.garranex.mobile.core.network.frames.content.DeviceFrameContent
import com.garranex.mobile.core.providers.common.network.models.NetworkInformation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.util.UUID

@Serializable
data class DeviceConfigurationRequest(

    @SerialName("_terma_message_identifier")
    override val id: String,

    @SerialName("_terma_message_type")
    override val type: String,

    @SerialName("_terma_message_sender")
    override val sender: String,

    @SerialName("_terma_message_recipients")
    override val recipients: List<String>?,

    @SerialName("_terma_message_channel")
    override var channel: Int,

    @SerialName("_terma_message_payload")
    override val payload:DeviceFrameContent? = null
) : IDeviceFrameRequest {


     companion object Init {
         fun create(network: NetworkInformation, deviceIdentifiers: List<String>? = null): DeviceConfigurationRequest {
            // The id is a fresh random UUID on every call. The type is the class simple name,
            // "DeviceConfigurationRequest". The sender is network.ip, and recipients pass through,
            // null by default. The channel starts at 0 and the payload stays null.
            return DeviceConfigurationRequest(UUID.randomUUID().toString(),DeviceConfigurationRequest::class.simpleName!!, network.ip, deviceIdentifiers, 0)
        }
    }
}
