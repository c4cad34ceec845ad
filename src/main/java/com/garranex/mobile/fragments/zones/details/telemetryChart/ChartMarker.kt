/*
 * Shows a popup for the highlighted chart point with its rounded ambient temperature, setpoint and
 * humidity. Each highlight's x value is looked up in the minute-keyed map that ChartDrawer used to
 * build the entries, and the popup is placed by an offset cached on first use.
 */
package com.garranex.mobile.fragments.zones.details.telemetryChart

import android.content.Context
import android.widget.TextView
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.MPPointF
import com.garranex.mobile.R
import com.garranex.mobile.core.api.models.telemetry.ZoneTelemetryAggregate
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.localization.ITemperatureProvider
import org.kodein.di.generic.instance
import kotlin.math.round

class ChartMarker(
    ctx: Context,
    private val statsMap: Map<Float, ZoneTelemetryAggregate>
): MarkerView(ctx, R.layout.chart_highlight_item) {
    private val temperatureProvider: ITemperatureProvider by ServiceProvider.fetch.instance()
    private val unit = temperatureProvider.unitName

    private val temperature = findViewById<TextView>(R.id.simple_list_item_temperature)
    private val setTemperature = findViewById<TextView>(R.id.simple_list_item_set_temperature)
    private val humidity = findViewById<TextView>(R.id.simple_list_item_humidity)

    override fun refreshContent(e: Entry?, highlight: Highlight?) {
        if (e != null) {
            // getValue throws when the key is absent, so e.x must exactly match one of the map's
            // keys, as the entries built by ChartDrawer do.
            val stat = statsMap.getValue(e.x)
            val temperatureValue = temperatureProvider.denormalize(stat.temperatureAmbient)
            val setTemperatureValue = temperatureProvider.denormalize(stat.temperatureSetpoint)

            // kotlin.math.round rounds halves to even, so 21.5 shows as 22 and 22.5 also shows as
            // 22.
            temperature.text = "${(round(temperatureValue)).toInt()} $unit"
            setTemperature.text = "${(round(setTemperatureValue)).toInt()} $unit"
            // Missing humidity shows as "--".
            humidity.text = stat.humidity?.run { "${round(this).toInt()}%" } ?: "--"
        }

        super.refreshContent(e, highlight)
    }

    private var mOffset: MPPointF? = null

    /**
     * Computed once, from the view's size at the first call: width 200 and height 60 give (-100,
     * -600), centring the popup horizontally over the point.
     */
    override fun getOffset(): MPPointF {
        if(mOffset == null) {
            mOffset = MPPointF((-(width / 2)).toFloat(), (-height).toFloat() * 10)
        }

        return mOffset!!
    }
}
