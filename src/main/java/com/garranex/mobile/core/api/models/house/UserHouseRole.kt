/*
 * Pairs each user house role with a Byte value: Master 0, Slave 1.
 */
package com.garranex.mobile.core.api.models.house

enum class UserHouseRole(val value: Byte) {
    Master(0),
    Slave(1)
}
