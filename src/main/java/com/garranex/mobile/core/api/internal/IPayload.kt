package com.garranex.mobile.core.api.internal

/**
 * A marker interface for the payload types of [BaseRequest] and [IPayloadContainer].
 */
interface IPayload
