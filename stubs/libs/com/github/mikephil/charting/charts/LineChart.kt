/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no package registry here
 * serves. Written from the app's own calls in fragments/zones/details/telemetryChart; it holds
 * only what those call.
 */
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.highlight.Highlight
import kotlin.math.abs

/**
 * Draws the lines of its [data] scaled to the view: x labels below, the left axis on the left and
 * the right axis on the right, grid lines, and on touch the nearest entry's highlight lines and
 * [marker]. With no data it shows the no-data text; with data sets but no entries, nothing.
 * No animation, zoom or scroll: animateX only redraws and the scale switches are only kept.
 */
class LineChart @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    var description: Description? = Description()
    val legend = Legend()
    val xAxis = XAxis()
    val axisLeft = YAxis()
    val axisRight = YAxis()
    var marker: MarkerView? = null

    /** Setting it (from any thread) drops the highlight and redraws. */
    var data: LineData? = null
        set(value) {
            field = value
            highlight = null
            highlightedEntry = null
            // Unlike MPAndroidChart, whose setData leaves the redraw to a later invalidate() call,
            // this setter redraws on its own through postInvalidate.
            postInvalidate()
        }

    /**
     * Empty by default, so a chart with no data shows nothing until setNoDataText is called;
     * MPAndroidChart's default text is "No chart data available."
     */
    private var noDataText = ""
    private var noDataTextColor = Color.BLACK
    private var borderColor = Color.BLACK
    private var scaleXEnabled = true
    private var scaleYEnabled = true

    private var highlight: Highlight? = null
    private var highlightedEntry: Entry? = null

    // Plot area and x range of the last draw, for touches.
    private val content = RectF()
    private var xRange = Pair(0F, 1F)

    private val density get() = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setNoDataText(text: String) {
        noDataText = text
    }

    fun setNoDataTextColor(color: Int) {
        noDataTextColor = color
    }

    /** Colour of the frame around the plot area. */
    fun setBorderColor(color: Int) {
        borderColor = color
    }

    fun setScaleXEnabled(enabled: Boolean) {
        scaleXEnabled = enabled
    }

    fun setScaleYEnabled(enabled: Boolean) {
        scaleYEnabled = enabled
    }

    /** No animation: the chart is just redrawn. */
    fun animateX(durationMillis: Int) {
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val data = data
        if (data == null) {
            paint.reset()
            paint.isAntiAlias = true
            paint.color = noDataTextColor
            paint.textSize = 12 * density
            paint.textAlign = Paint.Align.CENTER
            canvas.drawText(noDataText, width / 2F, height / 2F, paint)
            return
        }
        val dataSets = data.dataSets
        if (dataSets.all { it.entries.isEmpty() })
            return

        xRange = xAxis.range(dataSets.flatMap { set -> set.entries.map { it.x } })
        val leftRange = axisLeft.range(yValues(data, YAxis.AxisDependency.LEFT))
        val rightRange = axisRight.range(yValues(data, YAxis.AxisDependency.RIGHT))
        val leftLabels = axisLeft.labelValues(leftRange.first, leftRange.second)
        val rightLabels = axisRight.labelValues(rightRange.first, rightRange.second)
        val xLabels = xAxis.labelValues(xRange.first, xRange.second)

        val gap = 4 * density
        content.set(
            paddingLeft + labelWidth(axisLeft, leftLabels) + gap,
            paddingTop + axisLeft.textSize * density,
            width - paddingRight - labelWidth(axisRight, rightLabels) - gap,
            height - paddingBottom - xAxis.textSize * density - 2 * gap
        )
        if (content.width() <= 0 || content.height() <= 0)
            return

        // Grid, frame and labels.
        paint.reset()
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = density / 2
        if (xAxis.gridLinesEnabled) {
            paint.color = xAxis.gridColor
            xLabels.forEach { canvas.drawLine(toX(it), content.top, toX(it), content.bottom, paint) }
        }
        for ((axis, labels, range) in listOf(Triple(axisLeft, leftLabels, leftRange), Triple(axisRight, rightLabels, rightRange))) {
            if (axis.gridLinesEnabled) {
                paint.color = axis.gridColor
                labels.forEach { canvas.drawLine(content.left, toY(it, range), content.right, toY(it, range), paint) }
            }
        }
        // The frame is always drawn here in borderColor; MPAndroidChart draws borders only after
        // setDrawBorders(true), which is off by default.
        paint.color = borderColor
        canvas.drawRect(content, paint)

        paint.style = Paint.Style.FILL
        drawLabels(canvas, xAxis, xLabels, Paint.Align.CENTER) { Pair(toX(it), content.bottom + gap + xAxis.textSize * density) }
        drawLabels(canvas, axisLeft, leftLabels, Paint.Align.RIGHT) { Pair(content.left - gap, toY(it, leftRange) + axisLeft.textSize * density / 3) }
        drawLabels(canvas, axisRight, rightLabels, Paint.Align.LEFT) { Pair(content.right + gap, toY(it, rightRange) + axisRight.textSize * density / 3) }

        // Lines, clipped to the plot area.
        canvas.save()
        canvas.clipRect(content)
        for (set in dataSets) {
            if (set.entries.isEmpty())
                continue
            val range = if (set.axisDependency == YAxis.AxisDependency.RIGHT) rightRange else leftRange
            val path = Path()
            set.entries.forEachIndexed { i, e ->
                if (i == 0) path.moveTo(toX(e.x), toY(e.y, range)) else path.lineTo(toX(e.x), toY(e.y, range))
            }
            val fill = set.fillDrawable
            if (set.filledEnabled && fill != null) {
                val area = Path(path)
                area.lineTo(toX(set.entries.last().x), content.bottom)
                area.lineTo(toX(set.entries.first().x), content.bottom)
                area.close()
                canvas.save()
                canvas.clipPath(area)
                fill.setBounds(content.left.toInt(), content.top.toInt(), content.right.toInt(), content.bottom.toInt())
                fill.draw(canvas)
                canvas.restore()
            }
            paint.reset()
            paint.isAntiAlias = true
            paint.color = set.color
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = set.lineWidth * density
            paint.pathEffect = set.dashEffect?.let { DashPathEffect(floatArrayOf(it[0] * density, it[1] * density), it[2] * density) }
            canvas.drawPath(path, paint)
            paint.pathEffect = null
            paint.style = Paint.Style.FILL
            if (set.circlesEnabled)
                set.entries.forEach { canvas.drawCircle(toX(it.x), toY(it.y, range), 3 * density, paint) }
            if (set.valueTextSize > 0) {
                paint.textSize = set.valueTextSize * density
                paint.textAlign = Paint.Align.CENTER
                set.entries.forEach { canvas.drawText("%.1f".format(it.y), toX(it.x), toY(it.y, range) - gap, paint) }
            }
        }

        // Highlight lines of the touched entry.
        val highlight = highlight
        val entry = highlightedEntry
        val set = highlight?.let { dataSets.getOrNull(it.dataSetIndex) }
        if (highlight == null || entry == null || set == null) {
            canvas.restore()
            return
        }
        val range = if (set.axisDependency == YAxis.AxisDependency.RIGHT) rightRange else leftRange
        val x = toX(highlight.x)
        val y = toY(highlight.y, range)
        paint.reset()
        paint.isAntiAlias = true
        paint.color = set.highLightColor
        paint.strokeWidth = set.highlightLineWidth * density
        if (set.verticalHighlightEnabled)
            canvas.drawLine(x, content.top, x, content.bottom, paint)
        if (set.horizontalHighlightEnabled)
            canvas.drawLine(content.left, y, content.right, y, paint)
        canvas.restore()

        // The marker, moved by its offset and kept inside the view.
        val marker = marker ?: return
        marker.refreshContent(entry, highlight)
        val offset = marker.getOffset()
        marker.drawAt(
            canvas,
            (x + offset.x).coerceIn(0F, (width - marker.width).toFloat().coerceAtLeast(0F)),
            (y + offset.y).coerceIn(0F, (height - marker.height).toFloat().coerceAtLeast(0F))
        )
    }

    /** A touch highlights the entry nearest in x, over all data sets, when the data allows it. */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val data = data
        if (data == null || !data.isHighlightEnabled || content.isEmpty)
            return super.onTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_DOWN || event.actionMasked == MotionEvent.ACTION_MOVE) {
            parent?.requestDisallowInterceptTouchEvent(true)
            var best: Pair<Int, Entry>? = null
            data.dataSets.forEachIndexed { index, set ->
                for (e in set.entries) {
                    if (best == null || abs(toX(e.x) - event.x) < abs(toX(best!!.second.x) - event.x))
                        best = Pair(index, e)
                }
            }
            best?.let { (index, e) ->
                highlight = Highlight(e.x, e.y, index)
                highlightedEntry = e
                invalidate()
            }
        }
        return true
    }

    private fun yValues(data: LineData, dependency: YAxis.AxisDependency) =
        data.dataSets.filter { it.axisDependency == dependency }.flatMap { set -> set.entries.map { it.y } }

    private fun toX(x: Float) =
        content.left + (x - xRange.first) / (xRange.second - xRange.first) * content.width()

    private fun toY(y: Float, range: Pair<Float, Float>) =
        content.bottom - (y - range.first) / (range.second - range.first) * content.height()

    private fun labelWidth(axis: AxisBase, values: List<Float>): Float {
        paint.textSize = axis.textSize * density
        return values.maxOfOrNull { paint.measureText(axis.format(it)) } ?: 0F
    }

    private fun drawLabels(canvas: Canvas, axis: AxisBase, values: List<Float>, align: Paint.Align, at: (Float) -> Pair<Float, Float>) {
        paint.color = axis.textColor
        paint.textSize = axis.textSize * density
        paint.textAlign = align
        for (value in values) {
            val (x, y) = at(value)
            canvas.drawText(axis.format(value), x, y, paint)
        }
    }
}
