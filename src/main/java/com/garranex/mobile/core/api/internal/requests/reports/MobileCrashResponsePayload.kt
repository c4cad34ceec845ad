/*
 * Response payload for a crash report, with one mutable success flag; it is serializable and
 * usable wherever an IPayload is expected.
 */
package com.garranex.mobile.core.api.internal.requests.reports

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

@Serializable
data class MobileCrashResponsePayload(
    var success: Boolean
) : IPayload
