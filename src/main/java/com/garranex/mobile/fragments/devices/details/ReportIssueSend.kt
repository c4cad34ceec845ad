/*
 * Checks an issue report's length, sends it for the current device and shows the outcome on the
 * main thread.
 */
package com.garranex.mobile.fragments.devices.details

import com.garranex.mobile.R
import com.garranex.mobile.view.components.common.services.ToastService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DeviceDetailsFragment.sendReportIssue(text: String, dialog: ReportIssueFragment) {
    // First, check the length of the text
    return if (text.length in 10..500) {
        val res = reporterService.sendUserReport(devicesViewModel.currentDevice!!.device.deviceIdentifier, text)
        withContext(Dispatchers.Main) {
            showReportIssueResult(res, dialog)
        }
    } else {
        ToastService.toast(
            requireContext(),
            getString(R.string.device_details_issue_lenght)
        )
    }
}
