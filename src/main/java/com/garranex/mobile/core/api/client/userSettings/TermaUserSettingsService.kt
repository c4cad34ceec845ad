/*
 * Keeps the signed-in user's settings in step between local storage and the server, and deletes
 * the user on the server. Reading and upserting do nothing when no user is logged in. They also
 * catch every error and only log it. Delete has no such guard and lets errors reach its caller.
 * Every request posts a started message on the client's bus before sending and a finished message
 * in a finally block, so listeners always get a matched pair, even on failure. A successful read
 * writes language and temperature unit into stored preferences, then has the temperature provider
 * refresh.
 */
package com.garranex.mobile.core.api.client.userSettings

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.fuel.coroutines.awaitStringResponse
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.internal.requests.EmptyResponse
import com.garranex.mobile.core.api.internal.requests.userSettings.DeleteUserRequest
import com.garranex.mobile.core.api.internal.requests.userSettings.DeleteUserResponse
import com.garranex.mobile.core.api.internal.requests.userSettings.ReadUserSettingsResponse
import com.garranex.mobile.core.api.internal.requests.userSettings.UpsertUserSettingsRequest
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.localization.ITemperatureProvider
import com.garranex.mobile.core.providers.common.localization.SupportedTimeFormat
import com.garranex.mobile.core.providers.common.localization.supportedLanguages
import com.garranex.mobile.core.providers.common.messagebus.messages.AsyncRequestFinishedMessage
import com.garranex.mobile.core.providers.common.messagebus.messages.AsyncRequestStartedMessage
import com.garranex.mobile.core.providers.common.storage.IStorageProvider
import com.garranex.mobile.core.providers.extensions.JsonConvert
import com.garranex.mobile.core.providers.http.HttpClientConnector
import com.garranex.mobile.core.providers.http.HttpClientFactory

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

import org.kodein.di.generic.instance

class TermaUserSettingsService : ITermaUserSettingsService {
    internal val logger = ServiceProvider.getLogger(TermaUserSettingsService::class)

    /**
     * One client serves all three requests. The lambda given to the factory only writes its
     * argument to the debug log.
     */
    internal val httpClient = HttpClientFactory.create {
        logger.debug("[User settings] Request fail intercepted, $it")
    }

    /**
     * Both dependencies come from the container through Kodein property delegates rather than
     * being constructed here.
     */
    internal val store: IStorageProvider by ServiceProvider.fetch.instance()
    internal val temperatureProvider: ITemperatureProvider by ServiceProvider.fetch.instance()

    /**
     * The same path serves the GET in readUserSettings and the PUT in upsertCurrentUserSettings.
     */
    internal val endpoint = "users-settings"

    private val deleteEndpoint = "users-settings/user-delete"

    /**
     * Callers cannot tell whether settings were applied. A logged-out user, a failed connectivity
     * check and any thrown error all end with a normal return.
     */
    override suspend fun readUserSettings() {
        if (GarraNexClient.authService.isLoggedIn().not()) {
            return
        }

        coroutineScope {
            try {
                logger.debug("Fetching user settings from server")

                // When this check fails, no request is made and stored preferences stay as they
                // are.
                if (HttpClientConnector.hasInternetConnected(2500)) {
                    val client = httpClient
                    val request = client.withDefaults(client.client.get(endpoint))
                    val bus = client.bus

                    // Listeners are told when the request starts and when it ends, whatever the outcome
                    val payload = try {
                        bus.post(AsyncRequestStartedMessage())
                        // Fuel returns a request, response and body triple; only the body string
                        // is used.
                        val (_, _, result) = request.awaitStringResponse()
                        JsonConvert.deserializeAsync<ReadUserSettingsResponse>(result).payload
                    } catch (e: FuelError) {
                        // The error goes to the client's handler and is then rethrown, so the
                        // outer catch logs it and nothing is written to the store.
                        client.handleError(e)
                        throw e
                    } finally {
                        bus.post(AsyncRequestFinishedMessage())
                    }

                    logger.debug("Fetching user settings fetched. Setting local settings...")

                    // If no supported language has the server's code, the first entry of
                    // supportedLanguages is used. The map's iteration order therefore decides the
                    // fallback.
                    store.updateUserPreferences { userPref ->
                        val lang =
                            supportedLanguages.values.firstOrNull { it.languageCode == payload.userSettings.language }?.language
                                ?: supportedLanguages.values.first().language

                        userPref.language = lang
                        userPref.temperatureUnit = payload.userSettings.temperatureUnit
                    }

                    // This runs after the store update so the provider sees the new temperature
                    // unit.
                    temperatureProvider.refreshCurrentUnit()
                } else {
                    logger.debug("Fetching user settings from server, skipped no network...")
                }
            } catch (e: Throwable) {
                logger.debug("Could not fetch user settings. ${e.message}")
            }
        }
    }

    /**
     * Fire-and-forget: the work runs on a fresh IO scope that is not kept, so this returns at
     * once. The caller gets no result or error and cannot cancel it.
     */
    override fun upsertCurrentUserSettings() {
        val context = CoroutineScope(Dispatchers.IO)
        context.launch {
            if (GarraNexClient.authService.isLoggedIn().not()) {
                return@launch
            }

            try {
                logger.debug("Upserting user settings to server")

                val userPreferences = store.userPreferences()
                // supportedLanguages is keyed by the stored language value. An unknown value falls
                // back to the "en" entry. getValue throws if that entry is absent, and the outer
                // catch only logs it.
                val languageCode = supportedLanguages[userPreferences.language]?.languageCode
                    ?: supportedLanguages.getValue("en").languageCode
                // A missing time format is sent as T24.
                val model = UpsertUserSettingsRequest.Init.create(
                    languageCode,
                    userPreferences.temperatureUnit,
                    (userPreferences.timeFormat ?: SupportedTimeFormat.T24)
                )

                val client = httpClient
                val body = JsonConvert.serializeAsync(model)
                val request = client.withDefaults(client.client.put(endpoint)).jsonBody(body)
                val bus = client.bus

                try {
                    bus.post(AsyncRequestStartedMessage())
                    val (_, _, result) = request.awaitStringResponse()
                    // The body is parsed as EmptyResponse only to confirm it parses. A parse
                    // failure is logged by the outer catch.
                    JsonConvert.deserializeAsync<EmptyResponse>(result)
                } catch (e: FuelError) {
                    client.handleError(e)
                    throw e
                } finally {
                    bus.post(AsyncRequestFinishedMessage())
                }

                logger.debug("Upserting user settings finished.")
            } catch (e: Throwable) {
                logger.debug("Could not upsert user settings. ${e.message}")
            }
        }
    }

    /**
     * No login or network check here, and any failure propagates. The store is flushed only after
     * a response has been received and parsed, so a failed call leaves local data untouched.
     */
    override suspend fun delete(): Boolean {
        val model = DeleteUserRequest.Init.create()

        logger.debug("Delete user from server")

        val client = httpClient
        val body = JsonConvert.serializeAsync(model)
        val request = client.withDefaults(client.client.post(deleteEndpoint)).jsonBody(body)
        val bus = client.bus

        val payload = try {
            bus.post(AsyncRequestStartedMessage())
            val (_, _, result) = request.awaitStringResponse()
            JsonConvert.deserializeAsync<DeleteUserResponse>(result).payload
        } catch (e: FuelError) {
            client.handleError(e)
            throw e
        } finally {
            bus.post(AsyncRequestFinishedMessage())
        }

        logger.debug("Delete user from server, done with success: $payload...")

        // The flush happens whether or not the server reported ok.
        store.flush()

        logger.debug("Delete user from server, store deleted...")

        // Returns the server's ok flag, so false can come back even though the local store has
        // already been flushed.
        return payload.ok
    }
}
