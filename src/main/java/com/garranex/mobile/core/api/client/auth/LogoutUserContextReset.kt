/*
 * Undoes a login on a UserContext by clearing both flags and emptying both tokens and the
 * password, while username keeps its value.
 */
package com.garranex.mobile.core.api.client.auth

import com.garranex.mobile.core.providers.common.storage.models.UserContext

internal object LogoutUserContextReset : (UserContext) -> Unit {

  override fun invoke(userContext: UserContext) {
    userContext.isLoggedIn = false
    userContext.rememberMe = false
    userContext.token = ""
    userContext.refreshToken = ""
    userContext.password = ""
  }

}
