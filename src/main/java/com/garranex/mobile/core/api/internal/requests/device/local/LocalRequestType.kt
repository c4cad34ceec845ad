/*
 * Maps each local request kind to an integer code.
 */
package com.garranex.mobile.core.api.internal.requests.device.local

enum class LocalRequestType(val value: Int) {
    ConfigureNetwork(0x7),
    UpdateSchedule(0x8),
    MeasurementsTemperatureSensor(0x0),
    MeasurementsWindowSensor(0x1),
    MeasurementsHeater(0x2),
    /**
     * Shares code 0x2 with MeasurementsHeater, so a code does not pick out a single entry.
     */
    MeasurementsHeaterBuiltIn(0x2),
    MeasurementsHeatThermostaticHeader(0x3),

    ConfigureTemperatureSensor(0x4),
    /**
     * 0x04 equals 0x4, the same code as ConfigureTemperatureSensor.
     */
    ConfigureWindowSensor(0x04),
    ConfigureHeater(0x5),
    ConfigureHeaterBuiltIn(0x05),
    ConfigureHeatThermostaticHeader(0x6),

    ConfigureApi(0x0E),

    ExtendedControlApi(0x1a), // 26
}
