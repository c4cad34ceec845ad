/*
 * Lets the adapter tell zone header entries apart from device rows.
 */
package com.garranex.mobile.fragments.devices.groupList

interface DeviceGroupsListItem {
    val isHeader: Boolean
}
