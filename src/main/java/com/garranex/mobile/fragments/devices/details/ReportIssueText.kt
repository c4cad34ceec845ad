/*
 * Starts the progress-wrapped issue report send in uiScope without waiting for it to finish.
 */
package com.garranex.mobile.fragments.devices.details

import kotlinx.coroutines.launch

internal fun DeviceDetailsFragment.onReportIssueText(
    text: String,
    dialog: ReportIssueFragment
) = uiScope.launch {
    sendReportIssueWithProgress(text, dialog)
}
