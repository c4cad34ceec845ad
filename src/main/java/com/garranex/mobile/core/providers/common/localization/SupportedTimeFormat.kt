/*
 * Lists the 24-hour and 12-hour clock formats, each with a byte code.
 */
package com.garranex.mobile.core.providers.common.localization

enum class SupportedTimeFormat(val value: Byte) {
    T24(0),
    T12(1)
}
