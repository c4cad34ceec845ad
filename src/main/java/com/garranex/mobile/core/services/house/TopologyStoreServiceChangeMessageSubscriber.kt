/*
 * Adapts a callback to the event bus: once this object is registered, each posted
 * TopologyStoreServiceChangeMessage is handed to messageCallback, which can be replaced at any
 * time.
 */
package com.garranex.mobile.core.services.house

import com.garranex.mobile.core.providers.common.messagebus.IMessageBusSubscriber
import org.greenrobot.eventbus.Subscribe

class TopologyStoreServiceChangeMessageSubscriber(
    var messageCallback: (out: TopologyStoreServiceChangeMessage) -> Unit
) : IMessageBusSubscriber<TopologyStoreServiceChangeMessage> {
    @Subscribe
    override fun subscribe(message: TopologyStoreServiceChangeMessage) {
        messageCallback.invoke(message)
    }
}
