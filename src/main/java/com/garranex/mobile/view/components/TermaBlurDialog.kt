/*
 * Shows a blurred, dimmed dialog fragment that stays open on outside touches. The decor background
 * takes the subclass's getColor value. The window fills the screen height, spans the full width on
 * phones and is 550dp wide on tablets. Blur uses RenderScript only above Lollipop.
 */
package com.garranex.mobile.view.components

import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup

import com.garranex.mobile.R
import com.garranex.mobile.core.utils.dpToPx

import fr.tvbarthel.lib.blurdialogfragment.SupportBlurDialogFragment

/**
 * Special Terma Dialog with blur support
 * Override open fun "getColor" to apply color on display content
 */
open class TermaBlurDialog : SupportBlurDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setCanceledOnTouchOutside(false)
        val window= dialog.window!!
        window.decorView.setBackgroundColor(getColor())

        val params = window.attributes
        // Tablets get a fixed 550dp converted to pixels; phones use MATCH_PARENT for full width.
        params.width = if (resources.getBoolean(R.bool.isTablet)) 550.dpToPx() else ViewGroup.LayoutParams.MATCH_PARENT
        params.height = ViewGroup.LayoutParams.MATCH_PARENT
        window.attributes = params
        return dialog
    }

    override fun isRenderScriptEnable(): Boolean {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP
    }

    protected open fun getColor(): Int {
        // In ARGB, 0 is fully transparent, so without an override the decor background shows
        // nothing.
        return 0
    }

    override fun isDimmingEnable(): Boolean {
        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
