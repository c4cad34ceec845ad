/*
 * Serializable pair of house identifier and zone strings, both required with no defaults.
 */
package com.garranex.mobile.core.api.models.device

import kotlinx.serialization.Serializable

@Serializable
data class ConfigurationDestination(val houseIdentifier: String, val zone: String)
