/*
 * Serializable wrapper around a mutable list of platform properties, which
 * MobileCrashRequest.create unpacks into its payload.
 */
package com.garranex.mobile.core.api.internal.requests.reports

import com.garranex.mobile.core.api.models.reports.PlatformProperty
import kotlinx.serialization.Serializable

@Serializable
data class MobileCrashProperties(
    val properties: MutableList<PlatformProperty>
)
