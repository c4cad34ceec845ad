/*
 * Result codes of a local response; only None counts as success.
 */
package com.garranex.mobile.core.api.internal.requests.device.local

enum class LocalResponseCode(val value: Byte) {
    None(0x0),
    InvalidDevice(0x1)
}
