/*
 * Names the two device tab choices: GroupList and List.
 */
package com.garranex.mobile.fragments.devices

enum class DevicesTabs {
    GroupList,
    List
}
