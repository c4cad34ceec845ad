/*
 * Applies a refreshed-token payload to a UserContext: it marks the user logged in and copies the
 * new token, refresh token and username, leaving rememberMe as it was.
 */
package com.garranex.mobile.core.api.client.auth

import com.garranex.mobile.core.api.internal.requests.auth.LoginUserResponsePayload
import com.garranex.mobile.core.providers.common.storage.models.UserContext

internal class TokenRefreshUserUpdater(private val response: LoginUserResponsePayload) : (UserContext) -> Unit
{
    override fun invoke(userContext: UserContext)
    {
        userContext.isLoggedIn = true
        userContext.token = response.token
        userContext.refreshToken = response.refreshToken
        userContext.username = response.userName
    }
}
