/*
 * Lists the temperature units a user may choose, each with a byte code.
 */
package com.garranex.mobile.core.providers.common.localization

enum class SupportedTemperatureUnit(val value: Byte) {
    Celsius(0),
    Fahrenheit(1)
}
