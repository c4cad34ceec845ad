/*
 * Runs the issue report send through the progress overlay's onCallback, returning whatever that
 * call returns.
 */
package com.garranex.mobile.fragments.devices.details

import com.garranex.mobile.view.components.common.onCallback

internal suspend fun DeviceDetailsFragment.sendReportIssueWithProgress(text: String, dialog: ReportIssueFragment) = progressOverlay.onCallback {
    sendReportIssue(text, dialog)
}
