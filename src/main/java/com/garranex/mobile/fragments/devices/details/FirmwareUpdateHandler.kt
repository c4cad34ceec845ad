/*
 * Requests a firmware update for one device and tells the user the outcome in a toast. The request
 * block goes to onCallback together with the fragment's progress overlay. Any Throwable from the
 * request is caught inside that block, so both outcomes end in a message rather than an exception.
 * Toasts switch to Dispatchers.Main because they use the fragment's context.
 */
package com.garranex.mobile.fragments.devices.details

import com.garranex.mobile.R
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.fragments.devices.DeviceData
import com.garranex.mobile.view.components.common.onCallback
import com.garranex.mobile.view.components.common.services.ToastService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FirmwareUpdateHandler(private val fragment: DeviceDetailsFragment, private val deviceData : DeviceData) {

    suspend operator fun invoke(scope : CoroutineScope) {
        onCallback(fragment.progressOverlay, {
            try {
                val updateResult = GarraNexClient.deviceService.control.common.tryUpdate(deviceData.device)
                fragment.logger.debug("Update request send with success: $updateResult")
                withContext(Dispatchers.Main) {
                    // The success toast shows a fixed string resource, and the returned result is
                    // only logged.
                    ToastService.toast(fragment.requireContext(), fragment.getString(R.string.device_details_fw_version_send))
                }
            }
            catch (ex: Throwable){
                // When the request fails, the error is shown on the main thread instead
                fragment.logger.debug("Update request failed: $ex")
                withContext(Dispatchers.Main) {
                    // localizedMessage can be null, so toString() is the fallback.
                    ToastService.toast(fragment.requireContext(), ex.localizedMessage ?: ex.toString())
                }
            }
        })
    }
}
