/*
 * Renders a day of zone telemetry on a line chart, with ambient temperature on the left axis and
 * humidity on the right, both plotted against minutes elapsed since a start date. Callers reset
 * with setInitState, load samples with setData, then call draw with the same start date.
 * showNoDataInfo drops the data so the chart shows its no-data text. The minute-keyed statsMap is
 * the shared state: setData fills it, and draw turns it into entries and hands the same map to the
 * x-axis formatter and to ChartMarker, which looks samples up by an entry's x value.
 */
package com.garranex.mobile.fragments.zones.details.telemetryChart

import android.content.Context
import android.graphics.DashPathEffect
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.garranex.mobile.R
import com.garranex.mobile.core.api.models.telemetry.ZoneTelemetryAggregate
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.localization.ITemperatureProvider
import com.garranex.mobile.core.providers.extensions.DateTime
import com.garranex.mobile.core.utils.TermaColors
import org.kodein.di.generic.instance
import java.util.Date

/**
 * The init block applies styling once, so later calls only change data, axes and marker.
 */
class ChartDrawer(
    private val context: Context,
    private val chart: LineChart
) {
    private val temperatureProvider: ITemperatureProvider by ServiceProvider.fetch.instance()

    private val lineDataSetMode = LineDataSet.Mode.LINEAR
    /**
     * Keys are minute offsets from the start date given to setData, stored as Float so they equal
     * the x values of chart entries; mutableMapOf keeps insertion order, which prepareEntriesData
     * follows.
     */
    private var statsMap = mutableMapOf<Float, ZoneTelemetryAggregate>()

    init {
        chart.description = null // Disable Description

        chart.setNoDataText(context.getString(R.string.chart_no_data_to_display))
        chart.setNoDataTextColor(TermaColors.getColor(context, R.color.terma_default_cell_foreground_color))

        chart.setBackgroundColor(TermaColors.getColor(context, R.color.terma_default_cell_background_color))
        chart.setBorderColor(TermaColors.getColor(context, R.color.terma_chart_axis_color))

        chart.legend.isEnabled = false

        // Only horizontal zoom is allowed, so the temperature range computed in draw stays fixed
        // on the y-axis.
        chart.setScaleYEnabled(false)
        chart.setScaleXEnabled(true)
    }

    /**
     * Clears both the chart and statsMap; setData never clears the map itself, so this is what
     * keeps samples from an earlier load out of the next draw.
     */
    fun setInitState() {
        chart.marker = null
        chart.data = LineData(LineDataSet(listOf(), ""))
        statsMap.clear()
        chart.invalidate()
    }

    /**
     * A null data object makes the chart show the no-data text set in init, unlike the empty data
     * set used by setInitState.
     */
    fun showNoDataInfo() {
        chart.data = null
        chart.invalidate()
    }

    fun setData(stats: List<ZoneTelemetryAggregate>, startDate: Date) {
        val startDateEpochMinutes = startDate.time / 1000 / 60

        // Sorting first makes insertion order ascending by time; two samples in the same minute
        // share a key, so the later one overwrites the earlier, and samples whose timestamp cannot
        // be converted are skipped.
        for (stat in stats.sortedBy { it.timestamp }) {
            val statsEpochMinutes = DateTime.convertToEpochMinutes(stat.timestamp)
            if (statsEpochMinutes != null) {
                // With a start of 00:00 and a sample at 06:30, the key is 390.
                val entryQuantity = statsEpochMinutes - startDateEpochMinutes
                statsMap[entryQuantity.toFloat()] = stat
            }
        }
    }

    /**
     * Returning on an empty map also guards the non-null assertions below and in
     * DatetimeAxisValueFormatter.
     */
    fun draw(startDate: Date) {
        if (statsMap.isEmpty())
            return

        /// X-axis
        chart.xAxis.position = XAxis.XAxisPosition.BOTTOM
        chart.xAxis.valueFormatter = DatetimeAxisValueFormatter(statsMap = statsMap, startDate = startDate)
        chart.xAxis.setDrawGridLines(true)
        chart.xAxis.gridColor = TermaColors.getColor(context, R.color.terma_chart_axis_color)
        chart.xAxis.textSize = 10F
        chart.xAxis.axisMinimum = 0F
        // The x-axis spans one day in minutes, 0 to 1440; with 9 forced labels they fall every 180
        // minutes, i.e. every three hours.
        chart.xAxis.axisMaximum = (60 * 24).toFloat()
        chart.xAxis.setLabelCount(9, true)
        /// X-axis

        /// Y-axis
        val tempAmbientLowestValue = statsMap.values.minBy { it.temperatureAmbient }!!.temperatureAmbient
        val tempAmbientHighestValue = statsMap.values.maxBy { it.temperatureAmbient }!!.temperatureAmbient

        // range is in the provider's normalized units, before denormalize; a range of 2 gives the
        // left axis 4 labels, 0.5 gives max(2.5, 3) = 3, and above 5 the label count is not set
        // here.
        val range = tempAmbientHighestValue - tempAmbientLowestValue
        if (range <= 5) {
            chart.axisLeft.setLabelCount(maxOf(range + 2, 3.0).toInt(), true)
        }
        // The one-unit margin is added before denormalize, so the padding is one normalized unit
        // beyond each observed extreme.
        chart.axisLeft.axisMinimum = temperatureProvider.denormalize(tempAmbientLowestValue - 1).toFloat()
        chart.axisLeft.axisMaximum = temperatureProvider.denormalize(tempAmbientHighestValue + 1).toFloat()
        chart.axisLeft.textColor = TermaColors.primary
        chart.axisLeft.gridColor = TermaColors.getColor(context, R.color.terma_chart_axis_color)
        chart.axisLeft.valueFormatter = TemperatureAxisValueFormatter(temperatureProvider.unitName)
        chart.axisLeft.setDrawGridLines(true)
        chart.axisLeft.textSize = 10F

        // Humidity uses a fixed 0 to 100 scale; 6 forced labels land at 0, 20, 40, 60, 80 and 100.
        chart.axisRight.axisMinimum = 0F
        chart.axisRight.axisMaximum = 100F
        chart.axisRight.setLabelCount(6, true)
        chart.axisRight.textColor = TermaColors.getColor(context, R.color.terma_chart_humidity_color)
        chart.axisRight.gridColor = TermaColors.getColor(context, R.color.terma_chart_axis_color)
        chart.axisRight.setDrawGridLines(false)
        chart.axisRight.valueFormatter = HumidityAxisValueFormatter()
        chart.axisRight.textSize = 10F
        /// Y-axis

        val (tempEntries, humidityEntries) = prepareEntriesData()

        val temperatureDataSet = LineDataSet(tempEntries, "Temperature").apply {
            setDrawCircles(false)
            lineWidth = 2F
            color = TermaColors.primary
            fillDrawable = ContextCompat.getDrawable(context, R.drawable.chart_gradient)
            setDrawFilled(true)
            setDrawHighlightIndicators(true)
            setDrawHorizontalHighlightIndicator(false)
            setDrawVerticalHighlightIndicator(true)
            highLightColor = TermaColors.primary
            highlightLineWidth = 2F
            mode = lineDataSetMode
            // A zero text size hides the per-point value labels.
            valueTextSize = 0F
        }

        val humidityDataSet = LineDataSet(humidityEntries, "Humidity").apply {
            setDrawCircles(false)
            lineWidth = 2F
            color = TermaColors.getColor(context, R.color.terma_chart_humidity_color)
            axisDependency = YAxis.AxisDependency.RIGHT
            setDrawHighlightIndicators(true)
            setDrawHorizontalHighlightIndicator(false)
            setDrawVerticalHighlightIndicator(true)
            highLightColor = TermaColors.primary
            highlightLineWidth = 2F
            mode = lineDataSetMode
            valueTextSize = 0F

            formLineDashEffect = DashPathEffect(floatArrayOf(10f, 10f), 0f)
            enableDashedLine(10f, 10f, 0f)
        }

        val lineData = LineData(temperatureDataSet, humidityDataSet).apply {
            isHighlightEnabled = true
        }

        chart.animateX(300)
        chart.data = lineData
        // The marker receives the same map whose keys became entry x values, so its exact-key
        // lookup finds each highlighted point.
        chart.marker = ChartMarker(ctx = context, statsMap = statsMap)
    }

    /**
     * Builds one temperature entry per map key, converted with denormalize, and a humidity entry
     * only where humidity is non-null, so the humidity line has fewer points when readings are
     * missing.
     */
    private fun prepareEntriesData(): Pair<List<Entry>, List<Entry>> {
        val tempEntries = mutableListOf<Entry>()
        val humidityEntries = mutableListOf<Entry>()

        for (stat in statsMap) {
            val entryQuantity = stat.key.toFloat()
            tempEntries.add(Entry(entryQuantity, temperatureProvider.denormalize(stat.value.temperatureAmbient).toFloat()))

            if (stat.value.humidity != null)
                humidityEntries.add(Entry(entryQuantity, stat.value.humidity!!.toFloat()))
        }

        return Pair(tempEntries.toList(), humidityEntries.toList())
    }
}
