/*
 * Holds a frame payload as a serializable list of parameters.
 */
package com.garranex.mobile.core.network.frames.content

import kotlinx.serialization.Serializable

@Serializable
data class DeviceFrameContent(val parameters: List<DeviceFrameContentParameter>)
