/*
 * Carries the user settings returned by a read-settings call as a kotlinx.serialization payload.
 */
package com.garranex.mobile.core.api.internal.requests.userSettings

import com.garranex.mobile.core.api.internal.IPayload
import com.garranex.mobile.core.api.models.user.UserSettings
import kotlinx.serialization.Serializable

@Serializable
data class ReadUserSettingsResponsePayload (
    var userSettings: UserSettings
) : IPayload
