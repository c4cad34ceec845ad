/*
 * Applies a successful zone change locally. It sets the current device's zone from the returned
 * house, redraws the header and shows a toast.
 */
package com.garranex.mobile.fragments.devices.details

import com.garranex.mobile.R
import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.view.components.common.services.ToastService

fun showZoneChangeSuccess(
    fragment: DeviceDetailsFragment,
    result: HouseModel,
    selectedZoneName: String
) {
    val device = fragment.devicesViewModel.currentDevice!!
    // first throws if no zone in the result has the selected name.
    device.zone = result.zones.first { z -> z.name == selectedZoneName }
    fragment.setHeaderData(fragment.devicesViewModel.currentDevice!!)

    ToastService.toast(
        fragment.requireContext(),
        fragment.getString(R.string.device_change_zone_success)
    )

    fragment.logger.debug("On device zone change, all done.")
}
