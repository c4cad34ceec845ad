package com.garranex.mobile.core.api.client.auth

import com.garranex.mobile.core.api.internal.requests.auth.LoginUserResponsePayload
import com.garranex.mobile.core.providers.common.storage.models.UserContext

internal class LoginUserContextUpdate(
  private val rememberMe: Boolean,
  private val payload: LoginUserResponsePayload,
  private val password: String,
) : (UserContext) -> Unit {

  override fun invoke(userContext: UserContext) {
    userContext.isLoggedIn = true
    userContext.rememberMe = rememberMe
    userContext.token = payload.token
    userContext.refreshToken = payload.refreshToken
    userContext.username = payload.userName
    // Only implicit login, which is tried for a remembered user alone, reads the password back.
    userContext.password = if (rememberMe) password else ""
  }

}
