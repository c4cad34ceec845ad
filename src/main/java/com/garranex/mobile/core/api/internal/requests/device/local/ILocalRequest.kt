/*
 * Describes a local device request by its serial, action id and timestamp.
 */
package com.garranex.mobile.core.api.internal.requests.device.local

interface ILocalRequest {
    val serial: String
    val actionId: Int
    val timestamp: Long
}
