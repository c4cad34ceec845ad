package com.garranex.mobile.fragments.devices.details

import com.garranex.mobile.R
import com.garranex.mobile.view.components.common.services.ToastService

/**
 * Shows toasts and may close the dialog, so sendReportIssue calls it on Dispatchers.Main.
 */
fun DeviceDetailsFragment.showReportIssueResult(result: Boolean, dialog: ReportIssueFragment) {
    if (result) {
        // Result is positive, close the dialog and toast the success message
        ToastService.toast(
            requireContext(),
            getString(R.string.device_details_report_issue_response)
        )

        // The dialog is closed only on success; on failure it stays open.
        dialog.close()
    } else {
        // An error occurred
        ToastService.toast(
            requireContext(),
            getString(R.string.general_user_crash_send_error)
        )
    }
}
