/*
 * Sends the app to the login screen, then stops the background location update service.
 */
package com.garranex.mobile.core.api.client.auth

import com.garranex.mobile.App
import com.garranex.mobile.core.services.background.BackgroundLocationUpdateService

internal suspend fun logoutUserSideEffects() {
  App.redirectToLoginActivity()
  BackgroundLocationUpdateService.stop()
}
