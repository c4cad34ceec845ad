/*
 * Describes a frame received from one device, which deviceIdentifier names.
 */
package com.garranex.mobile.core.network.frames

interface IDeviceFrameResponse: IDeviceFrame {
    val deviceIdentifier: String
}
