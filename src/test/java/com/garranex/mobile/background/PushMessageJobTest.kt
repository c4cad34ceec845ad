/*
 * Feeds FirebaseMessageService intents with the actions and extras its messages arrive with, then
 * checks what reaches standIns.cloud, the app's notification service and the system
 * NotificationManager. One test registers a new token. The other sends two messages, waits until
 * the house's notifications include the first title, and follows that notification's tap intent
 * through InitViewLoaderActivity to MainActivity carrying the zone from the message data.
 */
package com.garranex.mobile.background

import android.app.NotificationManager
import android.content.Intent
import com.garranex.mobile.InitViewLoaderActivity
import com.garranex.mobile.MainActivity
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.services.background.FirebaseMessageService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushMessageJobTest : BackgroundTest() {

    /** A message as the push host hands it to the app's messaging service. */
    private fun pushMessage(title: String, level: String, vararg data: Pair<String, String>) = Intent("com.google.android.c2dm.intent.RECEIVE").apply {
        // System.nanoTime gives each call its own message id. The trailing pairs go in as plain
        // extras next to NotificationLevel.
        putExtra("google.message_id", "m${System.nanoTime()}")
        putExtra("gcm.n.e", "1")
        putExtra("gcm.n.title", title)
        putExtra("gcm.n.body", "A window is open in the kitchen")
        putExtra("NotificationLevel", level)
        data.forEach { (key, value) -> putExtra(key, value) }
    }

    @Test
    fun newTokenIsRegisteredWithTheCloud() {
        login()
        val service = Robolectric.buildService(FirebaseMessageService::class.java).create().get()
        service.handleIntent(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "push-token-1"))

        // The accounts map on standIns.cloud is looked up by the lowercased email.
        assertEquals(listOf("push-token-1"), standIns.cloud.accounts[email.lowercase()]!!.notificationTokens)
    }

    @Test
    fun messagesRefreshNotificationsAndAnEarlierTapOpensItsOwnZone() {
        login()
        // The house-level Open window notification exists on the cloud before the pushes, so the
        // notification refresh that follows can find it.
        standIns.cloud.addNotification(houseIdentifier, "OpenWindowNotification", "Open window", "A window is open", level = "house")
        val service = Robolectric.buildService(FirebaseMessageService::class.java).create().get()
        service.handleIntent(pushMessage("Open window", "Zone", "House" to houseIdentifier, "Zone" to "Kitchen"))
        service.handleIntent(pushMessage("Heater offline", "Device", "House" to houseIdentifier, "Device" to "SN-2"))

        waitUntil(what = "the house's notifications") {
            runBlocking { GarraNexClient.notificationService.getNotificationsForHouse(houseIdentifier) }
                .houseLevelNotifications.any { it.title == "Open window" }
        }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // Both messages are posted, the device one included, but only the Open window notification
        // is followed.
        assertEquals(2, notifications.size)
        val posted = notifications.single { shadowOf(it).contentTitle == "Open window" }

        // The tap on the earlier one: the loader, told by its own extras, opens the main screen on its zone.
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(InitViewLoaderActivity::class.java.name, tap.component!!.className)
        follow<InitViewLoaderActivity>(tap)
        val main = nextStarted()
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // Kitchen comes from the Zone field of the first message and reaches MainActivity through
        // the tap intent and the loader.
        assertEquals("Kitchen", main.getStringExtra("NOTIFICATION_ZONE_NAME"))
    }
}
