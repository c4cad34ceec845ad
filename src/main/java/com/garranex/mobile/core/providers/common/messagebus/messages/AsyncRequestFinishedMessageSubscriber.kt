/*
 * Turns each posted AsyncRequestFinishedMessage into a call of callback. Because callback is a
 * var, the function assigned at delivery time is the one that runs, on the posting thread under
 * EventBus's default thread mode.
 */
package com.garranex.mobile.core.providers.common.messagebus.messages

import com.garranex.mobile.core.providers.common.messagebus.IMessageBusSubscriber
import org.greenrobot.eventbus.Subscribe

class AsyncRequestFinishedMessageSubscriber(
    var callback: () -> Unit
) : IMessageBusSubscriber<AsyncRequestFinishedMessage> {
    @Subscribe

    override fun subscribe(message: AsyncRequestFinishedMessage) = callback()
}
