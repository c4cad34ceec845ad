/*
 * Forwards each HouseRequestRouterUpdateMessage that the EventBus delivers to the callback given
 * at construction.
 */
package com.garranex.mobile.core.network

import com.garranex.mobile.core.providers.common.messagebus.IMessageBusSubscriber
import org.greenrobot.eventbus.Subscribe

class HouseRequestRouterUpdateMessageSubscriber(var messageCallback: (message: HouseRequestRouterUpdateMessage) -> Unit) : IMessageBusSubscriber<HouseRequestRouterUpdateMessage> {
    /**
     * EventBus finds this handler through the annotation, so the object must be registered with
     * the bus before it receives anything.
     */
    @Subscribe()
    override fun subscribe(message: HouseRequestRouterUpdateMessage){
        this.messageCallback.invoke(message)
    }
}
