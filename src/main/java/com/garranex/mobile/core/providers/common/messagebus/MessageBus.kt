/*
 * Wraps one greenrobot EventBus behind IMessageBus, with register, unregister and post passing
 * straight through to it. SubscriberCollection records each subscriber it registers, so one
 * dispose call unregisters them all. Building the bus also installs it as EventBus.getDefault(),
 * which the library allows only once per process.
 */
package com.garranex.mobile.core.providers.common.messagebus

import org.greenrobot.eventbus.EventBus

class MessageBus : IMessageBus {
    private var bus = createBus()

    /**
     * Exceptions thrown by subscribers are logged instead of being rethrown from post, and a
     * message with no subscribers is logged but not reposted as a NoSubscriberEvent.
     */
    private fun createBus(): EventBus =
        EventBus.builder()
            .throwSubscriberException(false)
            .logNoSubscriberMessages(true)
            .sendNoSubscriberEvent(false)
            .installDefaultEventBus()

    override fun <T> register(subscriber: IMessageBusSubscriber<T>) = bus.register(subscriber)

    override fun unregister(subscriber: IMessageBusItem) = bus.unregister(subscriber)

    override fun post(message: Any) = bus.post(message)

    override fun forSubscriberCollection(): SubscriberCollection = SubscriberCollection(this)

    class SubscriberCollection(private val bus: IMessageBus) {
        private var internalSubscribers: MutableList<IMessageBusItem> = mutableListOf()

        fun <T> add(vararg subscribers: IMessageBusSubscriber<T>) {
            internalSubscribers.addAll(subscribers)
            subscribers.forEach {
                bus.register(it)
            }
        }

        fun dispose() {
            internalSubscribers.forEach {
                bus.unregister(it)
            }
        }
    }
}
