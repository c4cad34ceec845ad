/*
 * Kodein TypeReference capturing IMessageBus as a type token for dependency lookup.
 */
package com.garranex.mobile.core.api.client.house

import com.garranex.mobile.core.providers.common.messagebus.IMessageBus
import org.kodein.di.TypeReference

class MessageBusTypeReference : TypeReference<IMessageBus>()
