/*
 * Performs account actions against a remote auth API and keeps the locally stored user context in
 * step with the results. Every network method follows the same path: it builds a request object,
 * serializes it to JSON, posts it through the shared HttpClient, and decodes the string body off
 * the main thread. Around each call it posts an AsyncRequestStartedMessage and then always an
 * AsyncRequestFinishedMessage on the client's bus, so each started message is matched by a
 * finished one. Login, external sign-in and token updates write the decoded payload into
 * storageProvider. Logout resets that context, and the status getters read it back.
 */
package com.garranex.mobile.core.api.client.auth

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.fuel.coroutines.awaitStringResponse
import com.garranex.mobile.core.api.internal.base.request.BaseRequest
import com.garranex.mobile.core.api.internal.requests.auth.ChangePasswordRequest
import com.garranex.mobile.core.api.internal.requests.auth.ChangePasswordResponse
import com.garranex.mobile.core.api.internal.requests.auth.ChangePasswordResponsePayload
import com.garranex.mobile.core.api.internal.requests.auth.ConfirmEmailRequest
import com.garranex.mobile.core.api.internal.requests.auth.ConfirmEmailResponse
import com.garranex.mobile.core.api.internal.requests.auth.ConfirmPasswordResetRequest
import com.garranex.mobile.core.api.internal.requests.auth.ConfirmPasswordResetResponse
import com.garranex.mobile.core.api.internal.requests.auth.ExternalRegisterUserRequest
import com.garranex.mobile.core.api.internal.requests.auth.ExternalSignInRequest
import com.garranex.mobile.core.api.internal.requests.auth.LoginUserRequest
import com.garranex.mobile.core.api.internal.requests.auth.LoginUserResponse
import com.garranex.mobile.core.api.internal.requests.auth.RefreshTokenRequest
import com.garranex.mobile.core.api.internal.requests.auth.RegisterUserRequest
import com.garranex.mobile.core.api.internal.requests.auth.RegisterUserResponse
import com.garranex.mobile.core.api.internal.requests.auth.RegisterUserResponsePayload
import com.garranex.mobile.core.api.internal.requests.auth.ResetPasswordRequest
import com.garranex.mobile.core.api.internal.requests.auth.ResetPasswordResponse
import com.garranex.mobile.core.api.internal.requests.auth.ResetPasswordResponsePayload
import com.garranex.mobile.core.api.models.ExternalAuthProvider
import com.garranex.mobile.core.api.models.UserRegistrationData
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import com.garranex.mobile.core.providers.common.messagebus.messages.AsyncRequestFinishedMessage
import com.garranex.mobile.core.providers.common.messagebus.messages.AsyncRequestStartedMessage
import com.garranex.mobile.core.providers.common.storage.IStorageProvider
import com.garranex.mobile.core.providers.extensions.JsonConvert
import com.garranex.mobile.core.providers.http.HttpClient
import com.garranex.mobile.core.providers.http.HttpClientFactory

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.kodein.di.generic.instance

/**
 * Transport failures reach callers as FuelError after client.handleError has seen them, except in
 * tryUpdateTokens, which turns every failure into false.
 */
internal class TermaUserAuthService : ITermaUserAuthService {

    /**
     * Resolved lazily through the Kodein delegate, so the container lookup happens on first access
     * rather than at construction.
     */
    private val storageProvider: IStorageProvider by ServiceProvider.fetch.instance()
    /**
     * Unlike the delegated fields, the logger is fetched eagerly when the service is constructed.
     */
    private val logger: ILogger = ServiceProvider.getLogger(TermaUserAuthService::class)
    /**
     * Shared client used by every public request method; tryUpdateTokens builds its own instead.
     */
    private val client: HttpClient by ServiceProvider.fetch.instance()

    override suspend fun registerUser(userRegistrationData: UserRegistrationData): RegisterUserResponsePayload {
        logger.debug("Registering new user: ${userRegistrationData.email}")
        val requestPayload = RegisterUserRequest.Init.create(userRegistrationData)
        // Serialization happens before the try block, so a failure here propagates without either
        // bus message being posted.
        val requestBody = JsonConvert.serializeAsync(requestPayload)
        val fuelRequest = client.withDefaults(
            client.client.post("auth/register")
        ).jsonBody(requestBody)
        val messageBus = client.bus
        try {
            // Posted inside the try so the finally block below always pairs it with a finished
            // message, whether the call succeeds or throws.
            messageBus.post(AsyncRequestStartedMessage())
            // awaitStringResponse suspends and yields a Triple of request, response and body
            // string; only the body (third) is used.
            val fuelResponse = fuelRequest.awaitStringResponse()
            val jsonResponseBody = fuelResponse.third
            // Decoding runs on Dispatchers.Default to keep JSON parsing off the caller's
            // dispatcher.
            val parsedPayload = withContext(Dispatchers.Default) {
                decodeRegisterUserResponse(jsonResponseBody)
            }
            // A null decode result makes !! throw NullPointerException, which the FuelError catch
            // below does not intercept.
            return parsedPayload!!.payload
        } catch (e: FuelError) {
            // The error is passed to the client's handler first and then rethrown, so callers
            // still see the original FuelError.
            client.handleError(e)
            throw e
        } finally {
            messageBus.post(AsyncRequestFinishedMessage())
        }
    }

    /**
     * This and the next two getters make no network call and only read fields of the stored user
     * context.
     */
    override suspend fun isLoggedIn(): Boolean {
        return storageProvider.userContext().isLoggedIn
    }

    override suspend fun isRemembered(): Boolean {
        return storageProvider.userContext().rememberMe
    }

    override suspend fun getCurrentUsername(): String {
        return storageProvider.userContext().username
    }

    override suspend fun externalRegisterUser(
        provider: ExternalAuthProvider,
        token: String
    ): RegisterUserResponsePayload {
        // Same request sequence as registerUser, but it sends the provider and external token to a
        // separate endpoint and writes no debug log.
        val requestPayload = ExternalRegisterUserRequest.Init.create(provider, token)
        val requestBody = JsonConvert.serializeAsync(requestPayload)
        val fuelRequest = client.withDefaults(
            client.client.post("auth/external/register")
        ).jsonBody(requestBody)
        val messageBus = client.bus
        try {
            messageBus.post(AsyncRequestStartedMessage())
            val fuelResponse = fuelRequest.awaitStringResponse()
            val jsonResponseBody = fuelResponse.third
            val parsedPayload = withContext(Dispatchers.Default) {
                decodeExternalRegisterUserResponse(jsonResponseBody)
            }
            return parsedPayload!!.payload
        } catch (e: FuelError) {
            client.handleError(e)
            throw e
        } finally {
            messageBus.post(AsyncRequestFinishedMessage())
        }
    }

    /**
     * Logs the username before the reset, while the context still holds it.
     */
    override suspend fun logoutUser() {
        logger.debug("Logging out user: ${storageProvider.userContext().username}")
        // The context is reset and the cache cleared before the side effects run, so anything they
        // read already sees the logged-out state.
        storageProvider.updateUserContext(LogoutUserContextReset)
        storageProvider.clearCache()
        // logoutUserSideEffects is run on Dispatchers.Main.
        withContext(Dispatchers.Main) {
            logoutUserSideEffects()
        }
    }

    override suspend fun loginUser(email: String, password: String, rememberMe: Boolean) {
        logger.debug("Signing in user: $email")
        val requestPayload = LoginUserRequest.Init.create(email, password)
        val requestBody = JsonConvert.serializeAsync(requestPayload)
        val fuelRequest = client.withDefaults(
            client.client.post("auth/signIn")
        ).jsonBody(requestBody)
        val messageBus = client.bus

        // The payload is taken out of the try block so the stored context is updated only after a
        // successful decode and after the finished message has been posted.
        val payload = try {
            messageBus.post(AsyncRequestStartedMessage())
            val fuelResponse = fuelRequest.awaitStringResponse()
            val jsonResponseBody = fuelResponse.third
            withContext(Dispatchers.Default) {
                decodeLoginUserResponse(jsonResponseBody)
            }!!.payload
        } catch (e: FuelError) {
            client.handleError(e)
            throw e
        } finally {
            messageBus.post(AsyncRequestFinishedMessage())
        }
        // The password and rememberMe flag go to the context update together with the payload;
        // implicitLogin later reads username and password back from this same context.
        storageProvider.updateUserContext(LoginUserContextUpdate(rememberMe, payload, password))
    }

    override suspend fun signIn(provider: ExternalAuthProvider, token: String) {
        val requestPayload = ExternalSignInRequest.Init.create(provider, token)
        val requestBody = JsonConvert.serializeAsync(requestPayload)
        val fuelRequest = client.withDefaults(
            client.client.post("auth/external/signIn")
        ).jsonBody(requestBody)
        val messageBus = client.bus

        // Mirrors loginUser, but sends a provider token instead of credentials and stores the
        // result through SignInUserUpdater, without a password or rememberMe.
        val payload = try {
            messageBus.post(AsyncRequestStartedMessage())
            val fuelResponse = fuelRequest.awaitStringResponse()
            val jsonResponseBody = fuelResponse.third
            withContext(Dispatchers.Default) {
                decodeSignInResponse(jsonResponseBody)
            }!!.payload
        } catch (e: FuelError) {
            client.handleError(e)
            throw e
        } finally {
            messageBus.post(AsyncRequestFinishedMessage())
        }
        // Reached only if the request and decode succeeded, because any exception above leaves the
        // method first.
        storageProvider.updateUserContext(SignInUserUpdater(payload))
    }

    override suspend fun resetPassword(email: String): ResetPasswordResponsePayload {
        logger.debug("Reset user: $email password")
        val requestPayload = ResetPasswordRequest.Init.create(email)
        val requestBody = JsonConvert.serializeAsync(requestPayload)
        val fuelRequest = client.withDefaults(
            client.client.post("auth/resetPassword")
        ).jsonBody(requestBody)
        val messageBus = client.bus

        try {
            messageBus.post(AsyncRequestStartedMessage())
            val fuelResponse = fuelRequest.awaitStringResponse()
            val jsonResponseBody = fuelResponse.third
            // The decoded payload is returned to the caller as is, and nothing is written to
            // storage.
            val parsedPayload = withContext(Dispatchers.Default) {
                decodeResetPasswordResponse(jsonResponseBody)
            }
            return parsedPayload!!.payload
        } catch (e: FuelError) {
            client.handleError(e)
            throw e
        } finally {
            messageBus.post(AsyncRequestFinishedMessage())
        }
    }

    override suspend fun confirmResetPassword(
        token: String,
        userName: String,
        password: String
    ): Boolean {
        // The token, user name and new password travel together in one ConfirmPasswordResetRequest
        // to auth/confirmChangePassword.
        logger.debug("Confirm reset user: $userName password")
        val requestPayload = ConfirmPasswordResetRequest.Init.create(token, userName, password)
        val requestBody = JsonConvert.serializeAsync(requestPayload)
        val fuelRequest = client.withDefaults(
            client.client.post("auth/confirmChangePassword")
        ).jsonBody(requestBody)
        val messageBus = client.bus
        try {
            messageBus.post(AsyncRequestStartedMessage())
            val fuelResponse = fuelRequest.awaitStringResponse()
            val jsonResponseBody = fuelResponse.third
            val parsedPayload = withContext(Dispatchers.Default) {
                decodeConfirmPasswordResetResponse(jsonResponseBody)
            }
            // The Boolean result comes from the payload's getSucceeded(), not from the HTTP
            // status; a non-success status surfaces as a FuelError instead.
            return parsedPayload!!.payload.getSucceeded()
        } catch (e: FuelError) {
            client.handleError(e)
            throw e
        } finally {
            messageBus.post(AsyncRequestFinishedMessage())
        }
    }

    override suspend fun confirmEmail(token: String, email: String): Boolean {
        logger.debug("Confirm email user: $email password")
        val requestPayload = ConfirmEmailRequest.Init.create(token, email)
        val requestBody = JsonConvert.serializeAsync(requestPayload)
        val fuelRequest = client.withDefaults(
            client.client.post("auth/confirmEmail")
        ).jsonBody(requestBody)
        val messageBus = client.bus
        try {
            messageBus.post(AsyncRequestStartedMessage())
            val fuelResponse = fuelRequest.awaitStringResponse()
            val jsonResponseBody = fuelResponse.third
            val parsedPayload = withContext(Dispatchers.Default) {
                decodeConfirmEmailResponse(jsonResponseBody)
            }
            // Success is read from the payload's ok flag; the message logged above is written the
            // same way for every call.
            return parsedPayload!!.payload.ok
        } catch (e: FuelError) {
            client.handleError(e)
            throw e
        } finally {
            messageBus.post(AsyncRequestFinishedMessage())
        }
    }

    override suspend fun changePassword(
        currentPassword: String,
        newPassword: String,
        confirmPassword: String
    ): ChangePasswordResponsePayload {
        logger.debug("Change password for current user")
        // All three password values are sent to the server as given; this method does no local
        // comparison between newPassword and confirmPassword.
        val requestPayload = ChangePasswordRequest.Init.create(
            currentPassword = currentPassword,
            newPassword = newPassword,
            confirmPassword = confirmPassword,
        )
        val requestBody = JsonConvert.serializeAsync(requestPayload)
        val fuelRequest = client.withDefaults(
            client.client.post("auth/changePassword")
        ).jsonBody(requestBody)
        val messageBus = client.bus
        try {
            messageBus.post(AsyncRequestStartedMessage())
            val fuelResponse = fuelRequest.awaitStringResponse()
            val jsonResponseBody = fuelResponse.third
            val parsedPayload = withContext(Dispatchers.Default) {
                decodeChangePasswordResponse(jsonResponseBody)
            }
            return parsedPayload!!.payload
        } catch (e: FuelError) {
            client.handleError(e)
            throw e
        } finally {
            messageBus.post(AsyncRequestFinishedMessage())
        }
    }

    /**
     * Re-runs the sign-in request with the credentials stored in the user context, with no user
     * input involved.
     */
    override suspend fun implicitLogin(): Boolean {
        val context = storageProvider.userContext()
        val username = context.username
        val password = context.password
        logger.debug("Implicit signing in user: $username")
        val requestPayload = LoginUserRequest.Init.create(username, password)
        // Goes through tryUpdateTokens rather than the loginUser path, so a failure returns false
        // instead of throwing and rememberMe in the context is left untouched.
        return tryUpdateTokens("auth/signIn", requestPayload)
    }

    override suspend fun refreshToken(): Boolean {
        val context = storageProvider.userContext()
        logger.debug("Refreshing token for ${context.username}")
        val refreshToken = context.refreshToken
        // With an empty stored refresh token, for example "", it returns false at once and sends
        // no request.
        if(refreshToken.isEmpty()) return false

        // Sends the username, the current token and the refresh token read from the same context
        // snapshot.
        val requestPayload = RefreshTokenRequest.Init.create(context.username, context.token, context.refreshToken)
        return tryUpdateTokens("auth/refresh", requestPayload)
    }

    // Uses its own client that only logs response errors; any failure yields false.
    private suspend fun tryUpdateTokens(endpoint: String, requestPayload: BaseRequest): Boolean {
        // Each call creates a fresh client, and its error callback writes whatever it receives to
        // the debug log.
        val client = HttpClientFactory.create {
            logger.debug(it.toString())
        }
        return try{
            val requestBody = JsonConvert.serializeAsync(requestPayload)
            val fuelRequest = client.withDefaults(
                client.client.post(endpoint)
            ).jsonBody(requestBody)
            val messageBus = client.bus
            // The inner catch lets this client's handler see a FuelError before it is rethrown to
            // the outer catch.
            val payload = try {
                messageBus.post(AsyncRequestStartedMessage())
                val fuelResponse = fuelRequest.awaitStringResponse()
                val jsonResponseBody = fuelResponse.third
                withContext(Dispatchers.Default) {
                    // Both callers, the sign-in and refresh endpoints, are decoded as a login
                    // response, so they share the payload shape that TokenRefreshUserUpdater
                    // consumes.
                    decodeLoginUserResponse(jsonResponseBody)
                }!!.payload
            } catch (e: FuelError) {
                client.handleError(e)
                throw e
            } finally {
                messageBus.post(AsyncRequestFinishedMessage())
            }
            // The context is updated only when the request and decode both succeed; any earlier
            // exception skips this and leaves the stored tokens unchanged.
            storageProvider.updateUserContext(TokenRefreshUserUpdater(payload))
            true
        } catch (e: Throwable){
            false
        }
    }
}
