/*
 * Pairs a TemperatureConfiguration with the ConfigurationDestination it targets, as a
 * kotlinx.serialization payload usable wherever IPayload is expected.
 */
package com.garranex.mobile.core.api.internal.requests.device.remote.control.temperature

import com.garranex.mobile.core.api.internal.IPayload
import com.garranex.mobile.core.api.models.device.ConfigurationDestination
import com.garranex.mobile.core.api.models.device.TemperatureConfiguration
import kotlinx.serialization.Serializable

/**
 * Neither property has a default, so decoding fails if either field is missing.
 */
@Serializable
internal data class ChangeTemperatureRequestPayload (
    val configuration: TemperatureConfiguration,
    val destination: ConfigurationDestination,
): IPayload
