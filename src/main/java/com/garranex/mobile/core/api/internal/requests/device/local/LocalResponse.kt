/*
 * Holds a local response's result code and optional telemetry JSON, plus the request it answers.
 */
package com.garranex.mobile.core.api.internal.requests.device.local

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class LocalResponse(
    val errorCode: LocalResponseCode,

    val telemetry: JsonObject?,

    var request: ILocalRequest? = null,
) {
    companion object
}
