/*
 * Serializable pair of name and value strings, encoded under those property names.
 */
package com.garranex.mobile.core.network.frames.content

import kotlinx.serialization.Serializable

@Serializable
data class DeviceFrameContentParameter(val name: String, val value: String)
