/*
 * Five named battery levels, each carrying an integer rising from 0 to 95.
 */
package com.garranex.mobile.core.models

enum class BatteryLevel(val value: Int) {
    Empty(0),
    Low(5),
    Medium(35),
    High(65),
    Full(95),
}
