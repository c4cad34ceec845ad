/*
 * Serialized body of the heating-coefficient request, pairing a device serial number with the
 * coefficient.
 */
package com.garranex.mobile.core.api.internal.requests.device.remote.control.temperature

import com.garranex.mobile.core.api.internal.IPayload
import kotlinx.serialization.Serializable

@Serializable
internal data class ChangeHeatingCoefficientRequestPayload(
    val serialNumber: String,
    val coefficient: Double
) : IPayload
