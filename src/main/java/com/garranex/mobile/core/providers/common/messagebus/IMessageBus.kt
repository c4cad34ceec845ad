/*
 * Publish/subscribe contract: register typed subscribers, unregister them, post any object, and
 * group registrations so they can be released together.
 */
package com.garranex.mobile.core.providers.common.messagebus

interface IMessageBus {
    fun <T> register(subscriber: IMessageBusSubscriber<T>)
    fun unregister(subscriber: IMessageBusItem)
    fun post(message: Any)
    fun forSubscriberCollection(): MessageBus.SubscriberCollection
}
