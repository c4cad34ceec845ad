/*
 * Lists three temperature change modes, each tied to a fixed byte code from 0 to 2.
 */
package com.garranex.mobile.core.api.models.device

enum class DeviceTemperatureChangeMode(val value: Byte) {
    Manual(0),
    ManualWithTimer(1),
    ManualScheduleAware(2),
}
