/*
 * Builds a serializable request that upserts the user's language, temperature unit and time format
 * by wrapping them in a payload.
 */
package com.garranex.mobile.core.api.internal.requests.userSettings

import com.garranex.mobile.core.api.internal.IPayload
import com.garranex.mobile.core.api.internal.base.request.BaseRequest
import com.garranex.mobile.core.providers.common.localization.SupportedTemperatureUnit
import com.garranex.mobile.core.providers.common.localization.SupportedTimeFormat
import kotlinx.serialization.Serializable

@Serializable
class UpsertUserSettingsRequest : BaseRequest() {
  companion object Init{
    fun create(language: String, temperatureUnit: SupportedTemperatureUnit, timeFormat: SupportedTimeFormat): UpsertUserSettingsRequest {
      val request = UpsertUserSettingsRequest()
      // The settings travel only in the payload field inherited from BaseRequest, since this class
      // declares no fields of its own.
      request.payload = UpsertUserSettingsRequestPayload(language, temperatureUnit, timeFormat)
      return request
    }
  }
}
