/*
 * Decodes a JSON string into a ConfirmPasswordResetResponse, and throws from decodeFromString when
 * the text does not match that type.
 */
package com.garranex.mobile.core.api.client.auth

import com.garranex.mobile.core.api.internal.requests.auth.ConfirmPasswordResetResponse
import com.garranex.mobile.core.providers.extensions.JsonConvertDeserializeAsyncConfig
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

suspend fun decodeConfirmPasswordResetResponse(objectString: String): ConfirmPasswordResetResponse {
  // Builds a new Json instance on every call, running JsonConvertDeserializeAsyncConfig inside its
  // builder block.
  return Json {
    JsonConvertDeserializeAsyncConfig()
  }.decodeFromString<ConfirmPasswordResetResponse>(objectString)
}
