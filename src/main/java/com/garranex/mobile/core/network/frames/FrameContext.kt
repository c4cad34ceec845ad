/*
 * Holds a pending frame's identifier, channel, timeout and the devices still expected to answer,
 * and decides from each response whether every expected device has replied.
 */
package com.garranex.mobile.core.network.frames

import java.util.Locale

data class FrameContext(val identifier: String, val channel: Int, val timeoutSeconds: Int, val checkRecipients: Boolean, val recipients: MutableList<String>) {
    companion object Tools {
        fun <TResponse : IDeviceFrameResponse> allMessageReceived(context: FrameContext, response: TResponse): Boolean {
            // When recipient checking is off, the result is always false.
            if (context.checkRecipients) {
                // Stored recipients are already trimmed and lowercased, so the response identifier
                // is normalised the same way; for example, with recipients [a, b], a reply from "A
                // " leaves [b] and returns false, then a reply from b returns true.
                context.recipients.remove(response.deviceIdentifier.trim().lowercase(Locale.getDefault()))
                if (!context.recipients.any()) {
                    return true
                }
            }
            return false
        }
    }
}
