/*
 * Bridges EventBus delivery to a callback: each posted NotificationMessage is handed unchanged to
 * the stored lambda.
 */
package com.garranex.mobile.core.api.models.house.notifications

import com.garranex.mobile.core.providers.common.messagebus.IMessageBusSubscriber
import org.greenrobot.eventbus.Subscribe

class NotificationMessageSubscriber(var messageCallback: (message: NotificationMessage) -> Unit) :
    IMessageBusSubscriber<NotificationMessage> {
    /**
     * EventBus calls this for posted NotificationMessage events only while this subscriber is
     * registered.
     */
    @Subscribe
    override fun subscribe(message: NotificationMessage) {
        messageCallback(message)
    }
}
