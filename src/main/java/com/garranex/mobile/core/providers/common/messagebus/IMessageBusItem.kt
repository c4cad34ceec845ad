/*
 * Untyped marker that lets the bus unregister a subscriber whatever message type it handles.
 */
package com.garranex.mobile.core.providers.common.messagebus

interface IMessageBusItem
