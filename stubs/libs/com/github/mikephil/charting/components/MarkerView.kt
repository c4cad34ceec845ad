/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no package registry here
 * serves. Written from the app's own calls in fragments/zones/details/telemetryChart; it holds
 * only what those call.
 */
package com.github.mikephil.charting.components

import android.content.Context
import android.graphics.Canvas
import android.view.LayoutInflater
import android.widget.RelativeLayout
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.MPPointF

/**
 * A view inflated from [layoutResource] that LineChart draws at the highlighted entry, moved by
 * [getOffset] and kept inside the chart.
 */
open class MarkerView(context: Context, layoutResource: Int) : RelativeLayout(context) {
    init {
        LayoutInflater.from(context).inflate(layoutResource, this, true)
    }

    /**
     * Called before each draw with the highlighted entry. Subclasses fill their views, then call
     * super, which measures and lays the view out at its wrapped size.
     */
    open fun refreshContent(e: Entry?, highlight: Highlight?) {
        val unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        measure(unspecified, unspecified)
        layout(0, 0, measuredWidth, measuredHeight)
    }

    /** Where the view's top-left goes relative to the highlighted point. */
    open fun getOffset(): MPPointF = MPPointF(0F, 0F)

    internal fun drawAt(canvas: Canvas, x: Float, y: Float) {
        canvas.save()
        canvas.translate(x, y)
        draw(canvas)
        canvas.restore()
    }
}
