/*
 * Confirms a zone deletion with a toast, then moves the main navigation controller to the zones
 * destination.
 */
package com.garranex.mobile.fragments.zones.details

import androidx.fragment.app.FragmentActivity
import com.garranex.mobile.R
import com.garranex.mobile.getMainNavController
import com.garranex.mobile.view.components.common.services.ToastService

internal fun ZoneDetailsItemFragment.showDeleteSuccess(activity: FragmentActivity) {
    ToastService.toast(activity, activity.getString(R.string.zone_delete_success))
    activity.getMainNavController().navigate(R.id.zonesFragment);
}
