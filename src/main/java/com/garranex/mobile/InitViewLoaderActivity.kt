/*
 * Decides where the app goes at startup and then closes this screen. A coroutine started in
 * onCreate first reads user settings and then checks whether the intent came from a notification.
 * A house, zone or device notification first passes its house id through setCurrentHouse.
 * redirectToProperView then loads the house structure and checks login. It opens the main screen
 * with any notification extras, or the house-creation screen when there are no houses.
 */
package com.garranex.mobile

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.services.background.FirebaseMessageServiceConfigurator
import com.garranex.mobile.core.utils.NotificationLevel
import com.garranex.mobile.core.utils.fromRemoteCall
import com.garranex.mobile.core.utils.isRemoteCall
import com.garranex.mobile.core.utils.isRemoteCallFromNotification
import com.garranex.mobile.view.components.TermaActivity

import kotlin.reflect.KClass

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class InitViewLoaderActivity : TermaActivity<InitViewLoaderActivity>() {
    override val viewIdentifier: Int = R.layout.activity_init_view_loader
    override val className: KClass<InitViewLoaderActivity> = InitViewLoaderActivity::class

    override fun initializeUiComponents() {
        super.initializeUiComponents()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The steps inside run one after another, so the settings read finishes before any
        // redirect decision.
        launch {
            GarraNexClient.userSettingsService.readUserSettings()

            // Two cases are handled:
            // a plain start without redirection,
            // and a redirect from a clicked notification (house, zone or device level)
            if (!intent.isRemoteCall()) {
                logger.debug("No redirection found, starting view selection...")
                redirectToProperView(this@InitViewLoaderActivity)
                return@launch
            }

            // Use data from intent
            val houseId = intent.fromRemoteCall(NotificationLevel.House)

            if (intent.isRemoteCallFromNotification(NotificationLevel.House)) {
                logger.debug("House($houseId) Starting redirect action to house view...")

                // The result is ignored here: a house-level redirect opens the house view whether
                // or not the switch succeeded.
                setCurrentHouse(houseId)

                redirectToProperView(this@InitViewLoaderActivity)

            } else if (intent.isRemoteCallFromNotification(NotificationLevel.Zone)) {

                val zoneName = intent.fromRemoteCall(NotificationLevel.Zone)
                logger.debug("House($houseId) Starting redirect action to zone($zoneName) view...")

                // The zone name is passed on only when the session house matches the
                // notification's house; otherwise the plain redirect runs without extras.
                if (setCurrentHouse(houseId)) {
                    val data: MutableMap<String, String> = HashMap()
                    data["NOTIFICATION_ZONE_NAME"] = zoneName

                    redirectToProperView(this@InitViewLoaderActivity, data)
                } else {
                    redirectToProperView(this@InitViewLoaderActivity)
                }
            } else if (intent.isRemoteCallFromNotification(NotificationLevel.Device)) {

                val deviceSerial = intent.fromRemoteCall(NotificationLevel.Device)
                logger.debug("House($houseId) Starting redirect action to device($deviceSerial) view...")

                if (setCurrentHouse(houseId)) {
                    val data: MutableMap<String, String> = HashMap()
                    data["NOTIFICATION_DEVICE_SERIAL_NUMBER"] = deviceSerial

                    redirectToProperView(this@InitViewLoaderActivity, data)
                } else {
                    redirectToProperView(this@InitViewLoaderActivity)
                }
            }
        }
    }

    /**
     * Returns true when the current house already matches the id, compared case-insensitively, or
     * when a matching house was found and set. For example, current "ABC" with action id "abc"
     * returns true with no further calls. It returns false when no house is selected or none of
     * the houses match.
     */
    private suspend fun setCurrentHouse(actionHouseId: String?): Boolean {
        val currentHouse =
            GarraNexClient.houseService.getCurrentHouse()

        if (currentHouse != null &&
            currentHouse.identifier.equals(actionHouseId, ignoreCase = true)
        ) {
            return true
        }

        // When no house selected, redirection can not be done
        if (currentHouse == null) {
            return false
        }

        // We need to be sure that session has correct house id
        if (!currentHouse.identifier.equals(actionHouseId, ignoreCase = true)) {
            val houses: List<HouseModel> =
                GarraNexClient.houseService.getAllHouses()

            var actionHouse: HouseModel? = null
            // Takes the first house whose identifier matches the id; a null id matches none, so
            // the result is false.
            for (house in houses) {
                if (house.identifier.equals(actionHouseId, ignoreCase = true)) {
                    actionHouse = house
                    break
                }
            }

            if (actionHouse != null) {
                logger.debug(
                    "Setting current house to: " + actionHouse.name +
                            " [" + actionHouse.identifier + "]"
                )
                GarraNexClient.houseService.setCurrentHouse(actionHouse)

                return true
            } else {
                return false
            }
        }

        return false
    }

    /**
     * Switches to the main thread to start activities and call finish, and fetches the house
     * structure on the IO dispatcher.
     */
    private suspend fun redirectToProperView(ctx: Context, extras: Map<String, String> = mapOf()) = withContext(Dispatchers.Main) {
        logger.debug("Redirect 2 proper view....")

        logger.debug("Loading house structure....")
        val houses = withContext(Dispatchers.IO) {
            GarraNexClient.houseService.get()
        }

        val loggedIn = GarraNexClient.authService.isLoggedIn()
        logger.debug("Loading house structure, done.")

        // When not logged in, no activity is started, but this screen still finishes.
        if (loggedIn) {
            FirebaseMessageServiceConfigurator.init()

            if (houses.any()) {
                // house structure is necessary to push notification subscription
                launch {
                    FirebaseMessageServiceConfigurator.updateNotifications(houses)
                }

                val intent = Intent(ctx, MainActivity::class.java)
                // Each map entry becomes a string extra, such as NOTIFICATION_ZONE_NAME, for
                // MainActivity to read.
                for (item in extras) {
                    intent.putExtra(item.key, item.value)
                }
                startActivity(intent)
            } else {
                startActivity(Intent(ctx, CreateHouseActivity::class.java))
            }
        }

        // Called in every branch, so this loader screen is always closed after a redirect attempt.
        finish()
    }
}
