/*
 * Lists the fields that requests and responses share, and the payload may be null.
 */
package com.garranex.mobile.core.network.frames

import com.garranex.mobile.core.network.frames.content.DeviceFrameContent

interface IDeviceFrame {
    val id: String
    val type: String
    val sender: String
    val payload: DeviceFrameContent?
}
