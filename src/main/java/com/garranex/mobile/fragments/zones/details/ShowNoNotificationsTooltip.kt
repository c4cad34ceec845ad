/*
 * A no-argument function object that, when invoked, shows the no-notifications tooltip anchored to
 * the given view.
 */
package com.garranex.mobile.fragments.zones.details

import android.view.View
import com.garranex.mobile.R
import com.garranex.mobile.view.components.TooltipHelper

internal class ShowNoNotificationsTooltip(
    private val fragment: ZoneDetailsItemFragment,
    private val view: View
) : () -> Unit {
    override fun invoke() {
        TooltipHelper().show(fragment.getString(R.string.no_notifications), view, fragment.currentContext)
    }
}
