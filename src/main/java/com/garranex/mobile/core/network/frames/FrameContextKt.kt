/*
 * Builds a FrameContext from a frame request and converts its timeout from seconds to
 * milliseconds.
 */
package com.garranex.mobile.core.network.frames

import java.util.Locale
import java.util.concurrent.TimeUnit

fun FrameContext.timeout(): Int {
    // For example, 30 seconds gives 30000.
    return TimeUnit.SECONDS.toMillis(this.timeoutSeconds.toLong()).toInt()
}

fun IDeviceFrameRequest.toContext(timeoutSeconds: Int) : FrameContext {
    var recipients = mutableListOf<String>()
    if (this.recipients != null) {
        // Uses the same normalisation as allMessageReceived, so response identifiers can match
        // these entries.
        recipients = this.recipients!!.map { it.trim().lowercase(Locale.getDefault()) }.toMutableList()
    }

    // Recipient checking is on only if at least one recipient remains, so a null or empty list
    // turns it off.
    return FrameContext(this.id, this.channel, timeoutSeconds, recipients.any(), recipients)
}
