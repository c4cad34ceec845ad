/*
 * Holds screen-wide UI state as LiveData: the current house, its notifications and the current
 * fragment id. On creation it registers two message bus subscribers, and it unregisters them in
 * onCleared. Each subscriber launches a coroutine in uiScope and posts its update only when the
 * incoming house identifier matches the current house, compared ignoring case.
 */
package com.garranex.mobile.view.components

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.api.models.house.UserHouseRole
import com.garranex.mobile.core.api.models.house.notifications.NotificationAggregate
import com.garranex.mobile.core.api.models.house.notifications.NotificationMessageSubscriber
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.messagebus.IMessageBus
import com.garranex.mobile.core.services.house.TopologyStoreServiceChangeMessageSubscriber
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.kodein.di.generic.instance

class StateViewModel(application: Application) : TermaViewModel(application) {
    private val bus: IMessageBus by ServiceProvider.fetch.instance()
    var currentHouse: MutableLiveData<HouseModel> = MutableLiveData()
    var notifications: MutableLiveData<NotificationAggregate> = MutableLiveData()
    var currentFragment : MutableLiveData<Int?> = MutableLiveData()

    /**
     * Kept in fields so that onCleared unregisters the same instances that init registered.
     */
    private val topologyChangeSubscriber = createTopologyChangeSubscriber()
    private val notificationChangeSubscriber = createNotificationChangeSubscriber()

    init {
        bus.register(topologyChangeSubscriber)
        bus.register(notificationChangeSubscriber)
    }

    /**
     * Blocks the calling thread while the current username is fetched. Returns false when no house
     * is set, or when no user of the house has that name with the Master role.
     */
    fun isCurrentUserMaster() : Boolean{
        val house = currentHouse.value ?:return false
        val current = runBlocking {
            GarraNexClient.authService.getCurrentUsername()
        }
        return house.users.any {
            it.userName == current && it.role == UserHouseRole.Master
        }
    }

    override fun onCleared() {
        super.onCleared()
        bus.unregister(topologyChangeSubscriber)
        bus.unregister(notificationChangeSubscriber)
    }

    private fun createTopologyChangeSubscriber() =
        TopologyStoreServiceChangeMessageSubscriber { houseData ->
            uiScope.launch {
                // With no current house, comparing to a null identifier gives false, so every
                // change is ignored until currentHouse is set elsewhere. A message without a house
                // is logged as "unknown".
                val houseId = houseData.house?.identifier ?: "unknown"
                if (houseId.equals(currentHouse.value?.identifier, ignoreCase = true)) {
                    currentHouse.postValue(houseData.house)
                } else {
                    logger.debug("House($houseId) Incomming change from diffrent house, ignoring.")
                }
            }
        }

    private fun createNotificationChangeSubscriber() =
        NotificationMessageSubscriber { notificationsUpdated ->
            uiScope.launch {
                val notificationsData = notificationsUpdated.notifications
                logger.debug("Receive notifications for house id [${notificationsUpdated.houseId}], house level:[${notificationsData.houseLevelNotifications.size}], zone level:[${notificationsData.zoneLevelNotifications.size}], device level:[${notificationsData.deviceLevelNotifications.size}]")
                // Same matching rule as for topology changes, except that notifications for other
                // houses, or any notification arriving while no house is current, are dropped
                // without a log line.
                if (notificationsUpdated.houseId.equals(
                        currentHouse.value?.identifier,
                        ignoreCase = true
                    )
                ) {
                    notifications.postValue(notificationsData)
                }
            }
        }
}
