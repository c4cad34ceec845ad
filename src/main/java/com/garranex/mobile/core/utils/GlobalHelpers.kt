/*
 * Converts dp to pixels with the app context's display density, and sets a light status bar on API
 * 23 and above.
 */
package com.garranex.mobile.core.utils

import android.os.Build
import android.view.View
import android.view.Window

import com.garranex.mobile.App

fun dpToPx(dp: Int): Int {
    val density = App.context.resources.displayMetrics.density
    // The product is truncated: 10 dp at density 2.75 gives 27.5, which becomes 27.
    return (dp * density).toInt()
}

@JvmName("dpToPxOf")
fun Int.dpToPx(): Int = dpToPx(this)

fun setStatusBarColor(window: Window) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // M = 23
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }
}
