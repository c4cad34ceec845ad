package com.garranex.mobile.core.api.client.auth

import com.github.kittinunf.fuel.core.FuelError
import com.garranex.mobile.core.api.internal.requests.auth.ChangePasswordResponsePayload
import com.garranex.mobile.core.api.internal.requests.auth.RegisterUserResponsePayload
import com.garranex.mobile.core.api.internal.requests.auth.ResetPasswordResponsePayload
import com.garranex.mobile.core.api.models.ExternalAuthProvider
import com.garranex.mobile.core.api.models.UserRegistrationData

interface ITermaUserAuthService {

    /**
     * Register user
     *
     * @return Returns the registration response payload.
     * @param userRegistrationData User input credentials
     */
    @Throws(FuelError::class)
    suspend fun registerUser(userRegistrationData: UserRegistrationData): RegisterUserResponsePayload

    /**
     * Register users of an external authentication provider
     *
     * @param provider External authentication provider.
     * @param token Provider token.
     * @return Returns the registration response payload.
     */
    @Throws(FuelError::class)
    suspend fun externalRegisterUser(
        provider: ExternalAuthProvider,
        token: String
    ): RegisterUserResponsePayload

    /**
     * Confirmation of user email address
     *
     * @param token Registration confirmation token
     * @param email User account email address
     * @return True if confirmation succeeded or false otherwise.
     */
    suspend fun confirmEmail(token: String, email: String): Boolean

    /**
     * Submits a request for receiving a reset password token
     *
     * @param email User account email address.
     * @return Returns the reset password response payload.
     */
    @Throws(FuelError::class)
    suspend fun resetPassword(email: String): ResetPasswordResponsePayload

    /**
     * Confirms reset password and submits a new password
     *
     * @param token Reset token.
     * @param userName User account name.
     * @param password A new password.
     * @return Returns true if password submit succeeded or false - otherwise.
     */
    suspend fun confirmResetPassword(token: String, userName: String, password: String): Boolean

    /**
     * Change password
     *
     * @param currentPassword User account current password
     * @param newPassword User new password.
     * @param confirmPassword New password confirmation.
     * @return Returns the change password response payload.
     */
    @Throws(FuelError::class)
    suspend fun changePassword(
        currentPassword: String,
        newPassword: String,
        confirmPassword: String
    ): ChangePasswordResponsePayload

    /**
     * Get currently logged in user name
     *
     * @return User name
     */
    suspend fun getCurrentUsername(): String

    /**
     * Determines if user is already logged in
     *
     * @return Is user currently logged in
     */
    suspend fun isLoggedIn(): Boolean

    /**
     * @return If current user is remembered
     */
    suspend fun isRemembered(): Boolean

    /**
     * Sign in through an external authentication provider
     *
     * @param provider External authentication provider.
     * @param token Provider token.
     */
    @Throws(FuelError::class)
    suspend fun signIn(provider: ExternalAuthProvider, token: String)

    /**
     * Tries to login user with previous credentials
     *
     * @return Returns true if login was succeeded or false.
     */
    suspend fun implicitLogin(): Boolean

    /**
     * Logs user in
     *
     * @param email User email.
     * @param password User password.
     * @param rememberMe Is rememberMe checked.
     */
    @Throws(FuelError::class)
    suspend fun loginUser(email: String, password: String, rememberMe: Boolean)

    /**
     * Unlike loginUser and signIn, this declares no FuelError and returns Unit, so callers have no
     * result to check for whether the logout took effect.
     */
    suspend fun logoutUser()

    /**
     * Refreshes session token
     *
     * @return Returns if user logged session was refreshed
     */
    suspend fun refreshToken(): Boolean
}
