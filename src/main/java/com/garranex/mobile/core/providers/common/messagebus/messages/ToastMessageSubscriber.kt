/*
 * Shows a toast for each posted ToastMessage. The text passes through the localization provider
 * first when translate is set, is logged at debug level, and is then handed to ToastService with
 * the Context given at construction.
 */
package com.garranex.mobile.core.providers.common.messagebus.messages

import android.content.Context
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.localization.ILocalizationProvider
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger
import com.garranex.mobile.core.providers.common.messagebus.IMessageBusSubscriber
import com.garranex.mobile.view.components.common.services.ToastService
import org.greenrobot.eventbus.Subscribe
import org.kodein.di.generic.instance

class ToastMessageSubscriber(private val context: Context) : IMessageBusSubscriber<ToastMessage> {
    private val logger: ILogger = ServiceProvider.getLogger(ToastMessageSubscriber::class)
    /**
     * Kodein's by instance() resolves lazily, so the provider is fetched on first use, not when
     * the subscriber is built.
     */
    private val localizationProvider: ILocalizationProvider by ServiceProvider.fetch.instance()

    @Subscribe
    override fun subscribe(message: ToastMessage) {
        var text = message.message

        // When translate is false, the raw message is shown unchanged and the localization
        // provider is never touched.
        if (message.translate) {
            text = localizationProvider.translate(context, message.message)
        }

        logger.debug("Toast($text)...")

        ToastService.toast(context, text)
    }

}
