/*
 * Typed subscriber contract, where EventBus picks which messages reach subscribe by the parameter
 * type of the concrete override.
 */
package com.garranex.mobile.core.providers.common.messagebus

import org.greenrobot.eventbus.Subscribe

interface IMessageBusSubscriber<T> : IMessageBusItem {
    @Subscribe
    fun subscribe(message: T)
}
