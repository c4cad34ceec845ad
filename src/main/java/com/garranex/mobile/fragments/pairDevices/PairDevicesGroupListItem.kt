/*
 * Wraps a single HouseDeviceModel as one item of the pair-devices group list.
 */
package com.garranex.mobile.fragments.pairDevices

import com.garranex.mobile.core.api.models.house.HouseDeviceModel

data class PairDevicesGroupListItem(val device: HouseDeviceModel)
