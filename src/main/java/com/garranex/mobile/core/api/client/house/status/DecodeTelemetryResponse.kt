/*
 * Parses a JSON string into a HouseTelemetryResponse with a tolerant parser that accepts extra
 * keys and loosely formatted input.
 */
package com.garranex.mobile.core.api.client.house.status

import com.garranex.mobile.core.api.internal.requests.house.remote.HouseTelemetryResponse
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

private suspend inline fun decodeTelemetryResponse(objectString: String): HouseTelemetryResponse =
    Json {
        ignoreUnknownKeys = true
        // Nulls or unknown enum values in fields that have defaults take those defaults instead of
        // failing.
        coerceInputValues = true
        isLenient = true
    }.decodeFromString<HouseTelemetryResponse>(objectString)
