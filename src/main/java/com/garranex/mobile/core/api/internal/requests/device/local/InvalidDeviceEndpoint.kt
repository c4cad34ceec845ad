/*
 * Exception thrown when telemetry comes from a device other than the one requested.
 */
package com.garranex.mobile.core.api.internal.requests.device.local

class InvalidDeviceEndpoint(message: String) : Exception(message)
