/*
 * Image view that measures its height from the width spec, so it lays out as a square.
 */
package com.garranex.mobile.view.components

import android.content.Context
import androidx.appcompat.widget.AppCompatImageView

class SquareImageView(ctx: Context) : AppCompatImageView(ctx) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }
}
