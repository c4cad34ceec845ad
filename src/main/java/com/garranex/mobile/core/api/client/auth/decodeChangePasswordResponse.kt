/*
 * Decodes a JSON string into a ChangePasswordResponse, and throws from decodeFromString when the
 * text does not match that type.
 */
package com.garranex.mobile.core.api.client.auth

import com.garranex.mobile.core.api.internal.requests.auth.ChangePasswordResponse
import com.garranex.mobile.core.providers.extensions.JsonConvertDeserializeAsyncConfig
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

suspend fun decodeChangePasswordResponse(objectString: String): ChangePasswordResponse {
  // Builds a new Json instance on every call, running JsonConvertDeserializeAsyncConfig inside its
  // builder block.
  return Json {
    JsonConvertDeserializeAsyncConfig()
  }.decodeFromString<ChangePasswordResponse>(objectString)
}
