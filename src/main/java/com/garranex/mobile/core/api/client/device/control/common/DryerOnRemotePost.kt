/*
 * Turns a JSON string captured at construction into a ChangeModeResponse, using the shared
 * deserialize configuration and a new Json instance per call. As a suspend function value it
 * ignores its scope argument, and malformed input makes decodeFromString throw.
 */
package com.garranex.mobile.core.api.client.device.control.common

import com.garranex.mobile.core.api.internal.requests.device.remote.control.ChangeModeResponse
import com.garranex.mobile.core.providers.extensions.JsonConvertDeserializeConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

internal class DryerOnRemotePost(private val objectString: String) : suspend (CoroutineScope) -> ChangeModeResponse {
	override suspend fun invoke(scope: CoroutineScope): ChangeModeResponse {
		val format = Json(builderAction = JsonConvertDeserializeConfig)
		return format.decodeFromString<ChangeModeResponse>(objectString)
	}
}
