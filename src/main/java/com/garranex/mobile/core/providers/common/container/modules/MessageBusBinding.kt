/*
 * Returns a new MessageBus on every call, so one shared bus relies on a singleton-style binding.
 */
package com.garranex.mobile.core.providers.common.container.modules

import com.garranex.mobile.core.providers.common.messagebus.MessageBus
import org.kodein.di.bindings.NoArgSimpleBindingKodein

internal object MessageBusBinding : (NoArgSimpleBindingKodein<Any>) -> MessageBus {
    override operator fun invoke(singleton: NoArgSimpleBindingKodein<Any>): MessageBus
            = MessageBus()
}
