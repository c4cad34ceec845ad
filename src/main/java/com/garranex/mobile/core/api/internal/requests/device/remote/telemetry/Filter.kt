/*
 * Serializable payload holding the from and to bounds of a time range as strings.
 */
package com.garranex.mobile.core.api.internal.requests.device.remote.telemetry

import com.garranex.mobile.core.api.internal.IPayload

import kotlinx.serialization.Serializable

@Serializable
data class Filter(
    val from: String,
    val to: String
) : IPayload
