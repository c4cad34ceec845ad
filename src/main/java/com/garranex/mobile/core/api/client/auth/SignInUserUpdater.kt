/*
 * Applies a successful sign-in payload to a UserContext: it marks the user logged in, clears
 * rememberMe and copies the token, refresh token and username.
 */
package com.garranex.mobile.core.api.client.auth

import com.garranex.mobile.core.api.internal.requests.auth.LoginUserResponsePayload
import com.garranex.mobile.core.providers.common.storage.models.UserContext

internal class SignInUserUpdater(private val data: LoginUserResponsePayload) : (UserContext) -> Unit
{
    override fun invoke(userContext: UserContext)
    {
        userContext.isLoggedIn = true
        // Unlike the token-refresh updater, sign-in resets rememberMe to false.
        userContext.rememberMe = false
        userContext.token = data.token
        userContext.refreshToken = data.refreshToken
        userContext.username = data.userName
    }
}
