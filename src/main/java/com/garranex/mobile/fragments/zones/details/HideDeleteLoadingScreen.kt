/*
 * Hides the fragment's progress overlay through AnimationHelper, suspending until that call
 * returns.
 */
package com.garranex.mobile.fragments.zones.details

import com.garranex.mobile.view.components.AnimationHelper

internal class HideDeleteLoadingScreen(private val fragment: ZoneDetailsItemFragment) {
    suspend fun run() {
        AnimationHelper.hideLoadingScreen(fragment.progressOverlay)
    }
}
