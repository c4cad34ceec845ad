/*
 * Describes a frame sent on a channel and addressed to an optional list of recipients.
 */
package com.garranex.mobile.core.network.frames

interface IDeviceFrameRequest: IDeviceFrame {
    /**
     * When this is null or empty, toContext turns recipient checking off.
     */
    val recipients: List<String>?

    var channel: Int
}
