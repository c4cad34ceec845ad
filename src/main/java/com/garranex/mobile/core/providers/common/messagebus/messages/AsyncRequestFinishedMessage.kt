/*
 * Empty marker posted when an asynchronous request completes; only its type carries meaning.
 */
package com.garranex.mobile.core.providers.common.messagebus.messages

class AsyncRequestFinishedMessage
