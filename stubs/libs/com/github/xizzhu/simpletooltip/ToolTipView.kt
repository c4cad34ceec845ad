/*
 * Stand-in for simpletooltip (com.github.xizzhu.simpletooltip), which no package registry here
 * serves. Written from the app's own calls in view/components/TooltipHelper.kt; it holds only
 * what those call.
 */
package com.github.xizzhu.simpletooltip

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

/**
 * Shows a ToolTip in a PopupWindow centred on its anchor: below it for Gravity.BOTTOM, above it
 * otherwise. A tap on the tooltip or outside it dismisses it, as does [remove].
 */
class ToolTipView private constructor(
    context: Context,
    private val anchor: View,
    private val gravity: Int,
    toolTip: ToolTip
) {
    private val content = TextView(context).apply {
        text = toolTip.text
        setTextColor(Color.WHITE)
        if (toolTip.textSize > 0)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, toolTip.textSize.toFloat())
        setPadding(toolTip.padding[0], toolTip.padding[1], toolTip.padding[2], toolTip.padding[3])
        background = GradientDrawable().apply {
            setColor(toolTip.backgroundColor)
            cornerRadius = toolTip.cornerRadius
        }
    }

    private val popup = PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
        // A background is needed for outside touches to dismiss the window.
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        isOutsideTouchable = true
    }

    init {
        content.setOnClickListener { remove() }
    }

    fun show() {
        val unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        content.measure(unspecified, unspecified)
        val location = IntArray(2)
        anchor.getLocationOnScreen(location)
        val screenWidth = anchor.resources.displayMetrics.widthPixels
        val x = (location[0] + (anchor.width - content.measuredWidth) / 2)
            .coerceIn(0, (screenWidth - content.measuredWidth).coerceAtLeast(0))
        val y = if (gravity == Gravity.BOTTOM) location[1] + anchor.height else location[1] - content.measuredHeight
        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y)
    }

    /** Dismisses the tooltip; from another thread it is dismissed on the main thread. */
    fun remove() {
        val dismiss = Runnable { if (popup.isShowing) popup.dismiss() }
        if (Looper.myLooper() == Looper.getMainLooper()) dismiss.run()
        else Handler(Looper.getMainLooper()).post(dismiss)
    }

    class Builder(private val context: Context) {
        private var anchor: View? = null
        private var gravity = Gravity.TOP
        private var toolTip: ToolTip? = null

        fun withAnchor(anchor: View) = apply { this.anchor = anchor }

        fun withGravity(gravity: Int) = apply { this.gravity = gravity }

        fun withToolTip(toolTip: ToolTip) = apply { this.toolTip = toolTip }

        fun build() = ToolTipView(
            context,
            checkNotNull(anchor) { "withAnchor was not called" },
            gravity,
            checkNotNull(toolTip) { "withToolTip was not called" }
        )
    }
}
