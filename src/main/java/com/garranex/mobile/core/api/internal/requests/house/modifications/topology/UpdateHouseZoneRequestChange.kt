/*
 * Carries one house zone's editable settings (name, icon, standby flag and three temperatures) as
 * a kotlinx-serializable request payload.
 */
package com.garranex.mobile.core.api.internal.requests.house.modifications.topology

import kotlinx.serialization.Serializable

/**
 * No field has a default, so each must appear when decoding; only setTemperature accepts null.
 */
@Serializable
data class UpdateHouseZoneRequestChange(
    var houseZoneName: String,
    var houseZoneIcon: String,
    val standBy: Boolean,
    var setTemperature: Double?,
    var smartLocalizationTemperature: Double,
    var holidayModeTemperature: Double
)
