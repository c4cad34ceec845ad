/*
 * Holds a report's date, platform, request type and list of PlatformProperty entries as a
 * kotlinx-serializable IPayload.
 */
package com.garranex.mobile.core.api.internal.requests.reports

import com.garranex.mobile.core.api.internal.IPayload
import com.garranex.mobile.core.api.models.reports.PlatformProperty
import kotlinx.serialization.Serializable

@Serializable
data class MobileCrashRequestPayload(
    var date: String,
    var platform: String,
    var type: MobileCrashRequestType,
    var properties: List<PlatformProperty>
) : IPayload
