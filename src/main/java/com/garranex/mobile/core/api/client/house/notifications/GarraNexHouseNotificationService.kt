/*
 * Fetches a house's notifications over HTTP, caches them per house in local state storage and
 * announces them on the message bus. pull and confirm both go through getOrUpdateNotifications:
 * the private pullNotifications posts the request and returns the aggregate, or null on failure.
 * processNotifications then logs counts, stores the aggregate via setHouseNotifications and posts
 * a NotificationMessage. The public pullNotifications only fetches, and saveNotifications only
 * stores and broadcasts. Cached entries are matched to house identifiers ignoring case, so "abc"
 * and "ABC" share one entry.
 */
package com.garranex.mobile.core.api.client.house.notifications

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.fuel.coroutines.awaitStringResponse
import com.garranex.mobile.core.api.internal.requests.house.notifications.GetOrUpdateNotificationsRequest
import com.garranex.mobile.core.api.internal.requests.house.notifications.GetOrUpdateNotificationsRequestPayload
import com.garranex.mobile.core.api.internal.requests.house.notifications.GetOrUpdateNotificationsResponse
import com.garranex.mobile.core.api.internal.requests.house.notifications.NotificationConfirmation
import com.garranex.mobile.core.api.internal.requests.house.notifications.RegisterDeviceForNotificationsRequest
import com.garranex.mobile.core.api.internal.requests.house.notifications.RegisterDeviceForNotificationsResponse
import com.garranex.mobile.core.api.models.house.notifications.NotificationAggregate
import com.garranex.mobile.core.api.models.house.notifications.NotificationMessage
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.messagebus.IMessageBus
import com.garranex.mobile.core.providers.common.messagebus.messages.AsyncRequestFinishedMessage
import com.garranex.mobile.core.providers.common.messagebus.messages.AsyncRequestStartedMessage
import com.garranex.mobile.core.providers.common.storage.IStorageProvider
import com.garranex.mobile.core.providers.common.storage.models.HouseNotificationsAggregate
import com.garranex.mobile.core.providers.extensions.JsonConvert
import com.garranex.mobile.core.providers.http.HttpClient
import com.garranex.mobile.core.providers.http.HttpClientFactory
import org.kodein.di.Instance
import org.kodein.di.TT
import org.kodein.di.TypeReference

class GarraNexHouseNotificationService : IGarraNexHouseNotificationService {
    private val logger = ServiceProvider.getLogger(GarraNexHouseNotificationService::class)

    private val httpClientWithInterceptor: HttpClient by ServiceProvider.fetch
        .Instance(TT(object : TypeReference<HttpClient>() {}))
    /**
     * Built by this service with a failure callback that only writes a debug log; register, pull
     * and the public pullNotifications use it, while confirm uses the container-provided client
     * above.
     */
    private val httpClientWithoutInterceptor = HttpClientFactory
        .create { logger.debug("Request fail intercepted, $it") }
    private val bus: IMessageBus by ServiceProvider.fetch
        .Instance(TT(object : TypeReference<IMessageBus>() {}))
    private val storageProvider: IStorageProvider by ServiceProvider.fetch
        .Instance(TT(object : TypeReference<IStorageProvider>() {}))

    private val notificationsEndpoint = "house/notifications"
    private val notificationRegistrationEndpoint = "house/notifications/device/register"

    /**
     * Unlike the notification calls, failures here reach the caller: a FuelError is passed to the
     * client's handleError and rethrown, and a null deserialization result throws at the !!
     * instead of yielding false.
     */
    override suspend fun register(registrationToken: String): Boolean {
        logger.debug("[Token:$registrationToken] Register device for notifications...")

        val request = RegisterDeviceForNotificationsRequest.Init
            .create(registrationToken)

        val client = httpClientWithoutInterceptor
        val body = JsonConvert.serializeAsync(request)
        val httpRequest = client
            .withDefaults(client.client.post(notificationRegistrationEndpoint))
            .jsonBody(body)
        // Started and Finished go to the HTTP client's own bus, not to the service-level bus that
        // carries NotificationMessage.
        val requestBus = client.bus

        // Busy state is signalled on the client's bus for the duration of the request
        try {
            requestBus.post(AsyncRequestStartedMessage())
            val (_, _, responseString) = httpRequest.awaitStringResponse()

            // The result is the server's accepted flag, so a completed exchange can still return
            // false.
            return JsonConvert.deserializeAsync<RegisterDeviceForNotificationsResponse>(responseString)!!
                .payload.accepted
        } catch (e: FuelError) {
            client.handleError(e)
            throw e
        } finally {
            requestBus.post(AsyncRequestFinishedMessage())
        }
    }

    /**
     * Returns false when the fetch fails, and true only after the aggregate is stored and
     * broadcast.
     */
    override suspend fun pull(houseIdentifier: String): Boolean {
        return getOrUpdateNotifications(
            client = httpClientWithoutInterceptor,
            request = GetOrUpdateNotificationsRequest.Init.create(houseIdentifier)
        )
    }

    /**
     * The confirmations travel in the same request that fetches the fresh notifications, so one
     * round trip both acknowledges and refreshes.
     */
    override suspend fun confirm(
        houseIdentifier: String,
        confirmations: List<NotificationConfirmation>
    ): Boolean {
        return getOrUpdateNotifications(
            client = httpClientWithInterceptor,
            request = GetOrUpdateNotificationsRequest.Init.create(houseIdentifier, confirmations)
        )
    }

    /**
     * Returns the aggregate without storing or broadcasting it, and returns null on any failure.
     */
    override suspend fun pullNotifications(houseIdentifier: String): NotificationAggregate? {
        return pullNotifications(
            client = httpClientWithoutInterceptor,
            request = GetOrUpdateNotificationsRequest.Init.create(houseIdentifier)
        )
    }

    override suspend fun saveNotifications(
        houseIdentifier: String,
        notification: NotificationAggregate
    ): Boolean {
        // No network call is made; the request is built only so processNotifications can read the
        // house identifier from its payload.
        return processNotifications(
            notifications = notification,
            request = GetOrUpdateNotificationsRequest.Init.create(houseIdentifier)
        )
    }

    private suspend fun getOrUpdateNotifications(
        client: HttpClient,
        request: GetOrUpdateNotificationsRequest
    ): Boolean {
        val updateNotifications = pullNotifications(client, request)

        // A failed fetch stops here, so storage and subscribers keep the previous aggregate.
        if (updateNotifications == null) return false

        return processNotifications(
            notifications = updateNotifications,
            request = request
        )
    }

    private suspend fun pullNotifications(
        client: HttpClient,
        request: GetOrUpdateNotificationsRequest
    ): NotificationAggregate? {
        // This cast sits outside the try below, so a payload of another type throws instead of
        // producing null.
        val houseIdentifier = (request.payload as GetOrUpdateNotificationsRequestPayload).houseIdentifier

        logger.debug("[house:$houseIdentifier] Get notifications...")

        // The outer catch turns every failure, including the FuelError rethrown after handleError,
        // into null.
        return try {
            val body = JsonConvert.serializeAsync(request)
            val httpRequest = client
                .withDefaults(client.client.post(notificationsEndpoint))
                .jsonBody(body)
            val requestBus = client.bus

            try {
                requestBus.post(AsyncRequestStartedMessage())
                val (_, _, responseString) = httpRequest.awaitStringResponse()

                val response = JsonConvert.deserializeAsync<GetOrUpdateNotificationsResponse>(responseString)!!

                response.payload.notification
            } catch (e: FuelError) {
                client.handleError(e)
                throw e
            } finally {
                // Runs on success and on failure, so each Started message gets a matching
                // Finished.
                requestBus.post(AsyncRequestFinishedMessage())
            }
        } catch (e: Throwable) {
            logger.debug("[house:$houseIdentifier] Get notifications, failed: ${e.message}...")
            null
        }
    }

    private suspend fun processNotifications(
        notifications: NotificationAggregate,
        request: GetOrUpdateNotificationsRequest,
    ): Boolean {
        // As in pullNotifications, this cast is outside the try, so a payload of another type
        // propagates instead of returning false.
        val houseIdentifier = (request.payload as GetOrUpdateNotificationsRequestPayload).houseIdentifier

        logger.debug("[house:$houseIdentifier] Get notifications...")

        try {
            logger.debug("[house:$houseIdentifier] Get notifications, success...")

            // The checks on house, zone and device levels only affect logging; empty lists are
            // stored and broadcast the same way.
            if (notifications.houseLevelNotifications.any()) {
                logger.debug("[house:$houseIdentifier] Get notifications, found [${notifications.houseLevelNotifications.size}] house level notifications")
            }

            if (notifications.zoneLevelNotifications.any()) {
                logger.debug("[house:$houseIdentifier] Get notifications, found [${notifications.zoneLevelNotifications.size}] zone level notifications")
            }

            if (notifications.deviceLevelNotifications.any()) {
                // For device notifications with identifiers A, A and B, the grouping yields two
                // entries and logs counts 2 and 1.
                val groupedDeviceNotifications = notifications
                    .deviceLevelNotifications
                    .groupBy { it.deviceIdentifier }

                groupedDeviceNotifications.entries.forEach { entry ->
                    logger.debug("[house:$houseIdentifier][Device:${entry.key}] Get notifications, found [${entry.value.size}] device level notifications")
                }
            }

            logger.debug("[house:$houseIdentifier] Get notifications, updating local state notifications...")
            // The aggregate is handed to storage before the message is posted below.
            setHouseNotifications(
                houseIdentifier = houseIdentifier,
                notifications = notifications
            )

            logger.debug("[house:$houseIdentifier] Get notifications, pushing updated notifications...")
            bus.post(NotificationMessage(houseIdentifier, notifications))

            return true
        } catch (e: Throwable) {
            logger.debug("[house:$houseIdentifier] Get notifications, failed: ${e.message}...")

            return false
        }
    }

    /**
     * Looks up the house marked current in local state and falls back to an empty aggregate when
     * no cached entry matches.
     */
    override suspend fun getCurrentHouseNotifications() =
        with(storageProvider.localState()) {
            val currentHouseIdentifier = currentHouseIdentifier

            // The first case-insensitive match is used; setHouseNotifications adds no second entry
            // for an identifier that differs only in case.
            notifications.firstOrNull {
                it.houseIdentifier.equals(currentHouseIdentifier, true)
            }?.notifications ?: NotificationAggregate.empty()
        }

    /**
     * Same lookup as getCurrentHouseNotifications but keyed by the given id, again with an empty
     * aggregate when nothing is cached.
     */
    override suspend fun getNotificationsForHouse(houseId: String): NotificationAggregate =
        with(storageProvider.localState()) {
            notifications.firstOrNull {
                it.houseIdentifier.equals(houseId, true)
            }?.notifications ?: NotificationAggregate.empty()
        }

    override suspend fun setHouseNotifications(
        houseIdentifier: String,
        notifications: NotificationAggregate
    ) {
        // Upsert inside the storage update block: an existing entry for the house is changed in
        // place, otherwise a new one is appended.
        storageProvider.updateLocalState {
            val houseNotifications = it.notifications.firstOrNull { h ->
                h.houseIdentifier.equals(
                    houseIdentifier,
                    true
                )
            }

            if (houseNotifications == null)
                // The new entry keeps the identifier's casing as passed in; later lookups still
                // find it in any case.
                it.notifications.add(
                    HouseNotificationsAggregate(
                        houseIdentifier = houseIdentifier,
                        notifications = notifications
                    )
                )
            else {
                // The stored aggregate is replaced as a whole, not merged, so notifications
                // missing from the new aggregate disappear from the cache.
                houseNotifications.notifications = notifications
            }
        }
    }
}
