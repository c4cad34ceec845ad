/*
 * Enumerates three command lifetimes, each tied to a fixed byte code.
 */
package com.garranex.mobile.core.api.models.schedule

enum class CommandLifetime(val value: Byte) {
    ScheduleChange(0),
    UserEnd(1),
    GivenTime(2)
}
