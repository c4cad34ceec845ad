/*
 * Holds the zone name that is shown as a non-clickable section title row.
 */
package com.garranex.mobile.fragments.devices.groupList

class DeviceGroupHeader(val header: String): DeviceGroupsListItem {
    override val isHeader: Boolean = true
}
