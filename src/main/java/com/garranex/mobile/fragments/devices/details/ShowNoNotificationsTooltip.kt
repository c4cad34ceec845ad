/*
 * Callable that shows the no-notifications text as a tooltip on the anchor view. The fragment must
 * be attached, because its context is force-unwrapped.
 */
package com.garranex.mobile.fragments.devices.details

import android.view.View
import com.garranex.mobile.R
import com.garranex.mobile.view.components.TooltipHelper

class ShowNoNotificationsTooltip(private val fragment: DeviceDetailsFragment, private val anchorView: View): () -> Unit {
    override operator fun invoke() {
        val tooltip = TooltipHelper()
        val message = fragment.getString(R.string.no_notifications)

        tooltip.show(
            message,
            anchorView,
            fragment.context!!
        )
    }
}
