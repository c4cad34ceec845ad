/*
 * Handles Firebase Cloud Messaging callbacks. Each incoming message that has a notification
 * payload triggers a blocking refresh of the user's houses, which go to
 * FirebaseMessageServiceConfigurator.updateNotifications when any are returned, and the message is
 * then shown as a system notification. When the user is logged out or has no houses, only the
 * refresh is skipped and the notification is still posted. New registration tokens are sent to the
 * server through GarraNexClient.notificationService. sendNotification puts the data payload into
 * extras for InitViewLoaderActivity and wraps that intent in a PendingIntent that carries its
 * parent back stack.
 */
package com.garranex.mobile.core.services.background

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.garranex.mobile.InitViewLoaderActivity
import com.garranex.mobile.MainActivity
import com.garranex.mobile.R
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.utils.NotificationLevel
import com.garranex.mobile.core.utils.fromRemoteCall

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class FirebaseMessageService : FirebaseMessagingService() {
    private val logger = ServiceProvider.getLogger(FirebaseMessageService::class)

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // Data-only messages have no notification payload, so this handler takes no action for
        // them.
        if (remoteMessage.notification != null) {
            logger.debug("New notification message found: ${remoteMessage.notification!!.title} | ${remoteMessage.notification!!.body}")

            // runBlocking holds the callback's thread until the house lookup finishes, so the
            // notification is posted only after updateNotifications has run.
            runBlocking {
                // The login check and the house fetch run on Dispatchers.IO. A logged-out user
                // yields an empty list, which falls through to the no-houses branch below.
                val houses = withContext(Dispatchers.IO) {
                    if (!GarraNexClient.authService.isLoggedIn()) {
                        logger.debug("New notification message found: ${remoteMessage.notification!!.title} | ${remoteMessage.notification!!.body} - ignore user not logged in")

                        emptyList()
                    } else {
                        GarraNexClient.houseService.get()
                    }
                }

                if (houses.any()) {
                    FirebaseMessageServiceConfigurator.updateNotifications(houses)
                } else {
                    logger.debug("New notification message found: ${remoteMessage.notification!!.title} | ${remoteMessage.notification!!.body} - ignore no houses found")
                }
            }

            sendNotification(remoteMessage.notification!!, remoteMessage.data)
        }
    }

    override fun onNewToken(token: String) {
        logger.debug("Register [new/updated] registration token: $token")

        // runBlocking lets the suspending register call run from this non-suspending callback and
        // blocks until it returns.
        runBlocking {
            GarraNexClient.notificationService.register(token)
        }
    }

    private fun sendNotification(notification: RemoteMessage.Notification, data: Map<String, String>) {
        Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }

        val intent = Intent(this, InitViewLoaderActivity::class.java)
        // The level entry is required, because the !! throws if the data payload lacks it. The
        // house, zone and device entries below go through fromRemoteCall instead.
        intent.putExtra(NotificationLevel::class.java.simpleName, data[NotificationLevel::class.java.simpleName]!!)
        intent.putExtra(NotificationLevel.House.value, fromRemoteCall(data, NotificationLevel.House))
        intent.putExtra(NotificationLevel.Zone.value, fromRemoteCall(data, NotificationLevel.Zone))
        intent.putExtra(NotificationLevel.Device.value, fromRemoteCall(data, NotificationLevel.Device))
        intent.action = "OPEN_NOTIFICATION_ACTIVITY"

        val stackBuilder = TaskStackBuilder.create(this)
        // Adds InitViewLoaderActivity together with its declared parent activities, so Back from
        // the opened screen moves up that parent chain.
        stackBuilder.addNextIntentWithParentStack(intent)

        // The notification's own ID is the request code, so each notification keeps its own
        // PendingIntent and extras. FLAG_MUTABLE states mutability explicitly, which Android 12+
        // requires.
        val notificationId = FirebaseMessageServiceConfigurator.getNextNotificationIdentifier()
        val pendingIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)

        // The builder and the channel created below use the same ID. On Android 8 and later, a
        // notification is shown only if it names an existing channel.
        val notificationChannelId = "terma_connect_notifications_channel_ID"
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val notificationBuilder = NotificationCompat.Builder(this, notificationChannelId)
            .setContentTitle(notification.title)
            .setContentText(notification.body)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)

        notificationBuilder.setSmallIcon(R.drawable.favicon_terma_small)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(notificationChannelId)
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Runs for every notification. Creating a channel whose ID already exists does not create
        // a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                notificationChannelId,
                "terma_connect_notifications_channel",
                NotificationManager.IMPORTANCE_DEFAULT
            )

            notificationManager.createNotificationChannel(channel)
        }

        // Posts with the same notificationId that served as the PendingIntent request code, so
        // each message gets its own notification and does not replace the previous one.
        notificationManager.notify(notificationId, notificationBuilder.build())
    }
}
