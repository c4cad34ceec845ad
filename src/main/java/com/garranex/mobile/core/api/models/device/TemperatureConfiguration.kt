/*
 * Serializable temperature setting with a change mode, where durationSeconds defaults to null and
 * may be absent when decoding.
 */
package com.garranex.mobile.core.api.models.device

import kotlinx.serialization.Serializable

@Serializable
data class TemperatureConfiguration(
    val changeMode: DeviceTemperatureChangeMode,
    val temperature: Double,
    val durationSeconds: Long? = null
)
