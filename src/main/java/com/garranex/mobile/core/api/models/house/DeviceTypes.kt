/*
 * Maps each house device kind to a one-byte code; Unknown is 0.
 */
package com.garranex.mobile.core.api.models.house

enum class DeviceTypes(val value:Byte)
{
    Unknown(0),
    Heater(1),
    HeaterBuiltIn(2),
    HeatThermostaticHeader(3),
    TemperatureSensor(4),
    WindowSensor(5),
}
