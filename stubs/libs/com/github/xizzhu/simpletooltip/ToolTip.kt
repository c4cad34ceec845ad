/*
 * Stand-in for simpletooltip (com.github.xizzhu.simpletooltip), which no package registry here
 * serves. Written from the app's own calls in view/components/TooltipHelper.kt; it holds only
 * what those call.
 */
package com.github.xizzhu.simpletooltip

import android.graphics.Color

/**
 * What a ToolTipView shows: text in white on a rounded background. Sizes are in pixels.
 */
class ToolTip private constructor(
    internal val text: CharSequence,
    internal val backgroundColor: Int,
    internal val cornerRadius: Float,
    internal val textSize: Int,
    internal val padding: IntArray
) {
    class Builder {
        private var text: CharSequence = ""
        private var backgroundColor = Color.DKGRAY
        private var cornerRadius = 0F
        private var textSize = 0
        private var padding = IntArray(4)

        fun withText(text: CharSequence) = apply { this.text = text }

        fun withBackgroundColor(color: Int) = apply { backgroundColor = color }

        fun withCornerRadius(radius: Float) = apply { cornerRadius = radius }

        /** 0 keeps TextView's default size. */
        fun withTextSize(size: Int) = apply { textSize = size }

        fun withPadding(left: Int, top: Int, right: Int, bottom: Int) = apply {
            padding = intArrayOf(left, top, right, bottom)
        }

        fun build() = ToolTip(text, backgroundColor, cornerRadius, textSize, padding)
    }
}
