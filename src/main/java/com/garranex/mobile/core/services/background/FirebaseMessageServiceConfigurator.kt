/*
 * Fetches notifications for a set of houses from the GarraNex client and saves each result, hands
 * out increasing notification ids, and turns on Firebase Messaging auto-init. updateNotifications
 * starts a background IO coroutine and returns without waiting for it. That coroutine checks
 * connectivity, runs pullNotifications for every house in parallel, then saves each aggregate that
 * came back. Every caller shares one atomic counter for ids.
 */
package com.garranex.mobile.core.services.background

import com.google.firebase.messaging.FirebaseMessaging
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.api.models.house.notifications.NotificationAggregate
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.http.HttpClientConnector
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

object FirebaseMessageServiceConfigurator {
    internal val logger = ServiceProvider.getLogger(FirebaseMessageServiceConfigurator::class)
    /**
     * Starts at 0 and is read with incrementAndGet, so the first id handed out is 1. Concurrent
     * callers never receive the same id.
     */
    private val notificationIdCounter = AtomicInteger(0)
    const val NOTIFICATION_CHANNEL_ID = "terma_connect_notifications_channel_ID"
    const val NOTIFICATION_ACTION = "OPEN_NOTIFICATION_ACTIVITY"
    const val NOTIFICATION_CHANNEL_NAME = "terma_connect_notifications_channel"

    suspend fun updateNotifications(houses: List<HouseModel>) {
        val houseIdentifiers = houses.map { it.identifier }
        // An empty house list gives false here, so no coroutine is started and nothing is logged.
        val hasIdentifiers = houseIdentifiers.any();
        if (hasIdentifiers)
            try {
                // This scope is not tied to the caller, so the pulls and saves keep running after
                // updateNotifications has returned.
                CoroutineScope(Dispatchers.IO).launch {
                    if (HttpClientConnector.hasInternetConnected(2500)) {
                        logger.debug("Trying to pull notifications for houses...")
                        val result =
                            coroutineScope {
                                houseIdentifiers
                                    .map {
                                        async { pullNotifications(it) }
                                    }.awaitAll()
                            }

                        result.forEach {
                            // A null aggregate means the pull for that house returned nothing, so
                            // that house is skipped and nothing is saved for it.
                            if (it.second != null) {
                                val success =
                                    GarraNexClient.notificationService.saveNotifications(
                                        it.first,
                                        it.second!!,
                                    )

                                if (success)
                                    logger.debug("Trying to pull notifications, success...")
                                else
                                    logger.debug("Trying to pull notifications, failed...")
                            }
                        }

                        // This logs true only when every house returned an aggregate. For example,
                        // three houses with one null result log false.
                        logger.debug("Trying to pull notifications for houses, success ${result.all { it.second != null }}.")
                    } else {
                        logger.debug("Trying to pull notifications, failed - no network")
                    }
                }
            } catch (e: Throwable) {
                logger.debug("Trying to pull notifications, failed: ${e.message}...")
            }
        return
    }

    /**
     * Pairs the identifier with the aggregate, which may be null, so the caller can match each
     * result to its house.
     */
    internal suspend fun pullNotifications(houseIdentifier: String): Pair<String, NotificationAggregate?> {
        return coroutineScope {
            logger.debug("Trying to pull notifications for house $houseIdentifier], syncing...")
            val notifications = GarraNexClient.notificationService.pullNotifications(houseIdentifier)
            if (notifications != null) {
                logger.debug("Trying to pull notifications, success...")
            } else {
                logger.debug("Trying to pull notifications, failed...")
            }
            Pair(houseIdentifier, notifications)
        }
    }

    fun getNextNotificationIdentifier() = notificationIdCounter.incrementAndGet()

    fun init() {
        logger.debug("Starting firebase message auto init")
        // Lets Firebase Messaging create its registration token automatically.
        FirebaseMessaging.getInstance().isAutoInitEnabled = true
        logger.debug("Starting firebase message auto init, done")
    }
}
