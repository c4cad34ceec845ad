/*
 * Runs after a device is deleted: shows a success toast, drops the device from the shared device
 * list, navigates to the devices screen and hides the loading screen on the progress overlay.
 */
package com.garranex.mobile.fragments.devices.details

import com.garranex.mobile.R
import com.garranex.mobile.fragments.devices.DeviceData
import com.garranex.mobile.getMainNavController
import com.garranex.mobile.view.components.AnimationHelper
import com.garranex.mobile.view.components.common.services.ToastService

internal class DeviceDeleteSuccess(
    private val fragment: DeviceDetailsFragment,
    private val deviceData: DeviceData

) {

    fun run() {

        ToastService.toast(
            fragment.requireContext(),
            fragment.getString(R.string.device_delete_success)
        )

        // Skipped when no list is loaded. Identifiers match ignoring case, so deleting "AB1" also
        // removes "ab1". currentDevice becomes the first remaining entry, or null if none remain.
        fragment.devicesViewModel.devices.value?.let { devices ->
            val list = devices.filter {
                !it.device.deviceIdentifier.equals(
                    deviceData.device.deviceIdentifier,
                    ignoreCase = true
                )
            }
            fragment.devicesViewModel.devices.postValue(list)
            fragment.devicesViewModel.currentDevice = list.firstOrNull()
        }

        fragment.requireActivity().getMainNavController().navigate(R.id.devicesFragment)
        AnimationHelper.hideLoadingScreen(fragment.progressOverlay)
    }
}
