/*
 * Serializable pair of type and value strings, with its serializer generated by
 * kotlinx.serialization.
 */
package com.garranex.mobile.core.api.models.reports

import kotlinx.serialization.Serializable

@Serializable
data class PlatformProperty(
    val type: String,
    val value: String,
)
