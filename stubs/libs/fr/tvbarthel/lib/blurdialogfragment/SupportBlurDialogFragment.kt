/*
 * Stand-in for BlurDialogFragment (fr.tvbarthel.lib.blurdialogfragment), which no package
 * registry here serves. Written from the app's own calls in view/components/TermaBlurDialog.kt;
 * it holds only what those call. It draws no blur.
 */
package fr.tvbarthel.lib.blurdialogfragment

import android.view.WindowManager
import androidx.fragment.app.DialogFragment

/**
 * A plain DialogFragment whose subclasses choose the blur's options. Without a blur, only
 * dimming has an effect: it dims what lies behind the dialog.
 */
open class SupportBlurDialogFragment : DialogFragment() {
    override fun onStart() {
        super.onStart()
        if (isDimmingEnable())
            dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
    }

    /** Whether the blur would use RenderScript; not read, as there is no blur. */
    protected open fun isRenderScriptEnable(): Boolean = false

    protected open fun isDimmingEnable(): Boolean = false
}
