/*
 * Shows a line chart of one zone's telemetry over a time window picked by calendar day. Setup
 * reads the zone name and icon from intent extras, wraps the chart view in a ChartDrawer and loads
 * today. A date chosen in the picker comes back through onDateSet. Every load passes through
 * getDates, which turns a day into a start/end window, then reloadChart resets the drawer, fetches
 * samples for the current house and zone, passes them on and draws from the window start.
 * selectedDate keeps the last window end so the picker reopens on that day.
 */
package com.garranex.mobile.fragments.zones.details.telemetryChart

import android.app.DatePickerDialog
import android.widget.DatePicker
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.github.mikephil.charting.charts.LineChart
import com.garranex.mobile.R
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.internal.requests.device.remote.telemetry.ZoneTelemetryAggregateRequest
import com.garranex.mobile.core.providers.extensions.DateTime
import com.garranex.mobile.core.utils.IconResolver
import com.garranex.mobile.view.components.TermaActivity
import com.garranex.mobile.view.components.common.onCallback
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ZoneTelemetryChartActivity :
    TermaActivity<ZoneTelemetryChartActivity>(),
    DatePickerDialog.OnDateSetListener {
    /**
     * End of the last loaded window; null until the first reload, then read by showDatePicker.
     */
    private var selectedDate: Calendar? = null
    /**
     * Set in initializeUiComponents, which must run before any reloadChart call.
     */
    lateinit var chartDrawer: ChartDrawer
    lateinit var zoneName: String

    override val viewIdentifier: Int
        get() = R.layout.activity_zone_telemetry_chart
    override val className: KClass<ZoneTelemetryChartActivity>
        get() = ZoneTelemetryChartActivity::class
    override var determineScreenOrientation: Boolean = false

    /**
     * month is zero-based, as Calendar.MONTH is, so it goes straight into getDates.
     */
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        val (startTime, endTime) = getDates(year, month, dayOfMonth)
        reloadChart(startTime, endTime)
    }

    override fun initializeUiComponents() {
        super.initializeUiComponents()
        val context = this
        chartDrawer = ChartDrawer(context, findViewById<LineChart>(R.id.telemetry_chart))
        // A missing extra becomes an empty string, which is still sent as the zone in the request.
        zoneName = intent.getStringExtra("SELECTED_ZONE_NAME_EXTRAS").orEmpty()
        val zoneIcon = intent.getStringExtra("SELECTED_ZONE_ICON_EXTRAS").orEmpty()
        findViewById<TextView>(R.id.chart_zone_name).text = zoneName
        findViewById<ImageView>(R.id.chart_zone_icon).setImageResource(IconResolver.getZoneIcon(zoneIcon))
        findViewById<TextView>(R.id.chart_back_button).setOnClickListener { finish() }
        findViewById<LinearLayout>(R.id.chart_calendar_container).setOnClickListener { showDatePicker() }
        // First load, for today; it comes after chartDrawer and zoneName are assigned because
        // reloadChart uses both.
        reloadChart()
    }

    /**
     * Uses today's date fields so that getDates takes its rolling last-24-hours branch.
     */
    private fun reloadChart() {
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)
        val (startTime, endTime) = getDates(year, month, dayOfMonth)
        reloadChart(startTime, endTime)
    }

    private fun reloadChart(startTime: Calendar, endTime: Calendar) {
        // The label shows the window end, so for today it shows today even though the data starts
        // yesterday.
        findViewById<TextView>(R.id.chart_date).text = DateTime.getDate(this, endTime.time)
        selectedDate = endTime
        // Resets the drawer before the fetch so data from the previous window is not left on
        // screen.
        chartDrawer.setInitState()
        launch {
            findViewById<FrameLayout>(R.id.progress_overlay).onCallback {
                // With no current house, no request is made and no data is set, but draw below
                // still runs.
                GarraNexClient.houseService.getCurrentHouse()?.let { currentHouse ->
                    val request = ZoneTelemetryAggregateRequest.Init.create(
                        currentHouse.identifier,
                        zoneName,
                        startTime.time,
                        endTime.time
                    )

                    val telemetrySamples = GarraNexClient.zonesTelemetryService.getZoneTelemetryForTimeRange(request)
                    if (telemetrySamples.isNotEmpty()) {
                        logger.debug("setting chart data")
                        chartDrawer.setData(telemetrySamples, startTime.time)
                    } else {
                        // Switches to the main dispatcher before showNoDataInfo.
                        withContext(Dispatchers.Main) {
                            chartDrawer.showNoDataInfo()
                        }
                    }
                }
            }
            logger.debug("start drawing chart")
            // Runs after onCallback returns, on both the data and the no-data paths, starting the
            // x axis at the window start.
            chartDrawer.draw(startTime.time)
        }
    }

    /**
     * Returns start and end calendars for the given day.
     */
    private fun getDates(year: Int, month: Int, dayOfMonth: Int): Pair<Calendar, Calendar> {
        val now = Calendar.getInstance()
        val currentYear = now.get(Calendar.YEAR)
        val currentMonth = now.get(Calendar.MONTH)
        val currentDayOfMonth = now.get(Calendar.DAY_OF_MONTH)
        val currentHourOfDay = now.get(Calendar.HOUR_OF_DAY)
        val currentMinute = now.get(Calendar.MINUTE)

        val dateStart = Calendar.getInstance()
        val dateEnd = Calendar.getInstance()

        // if the selected day is today, we start the interval from yesterday
        if (year == currentYear && month == currentMonth && dayOfMonth == currentDayOfMonth) {
            val yesterday = Calendar.getInstance()
            yesterday.add(Calendar.DATE, -1)
            // Rounds down to a ten-minute step: at 14:37 this gives 30, so the window runs from
            // yesterday 14:30:00 to today 14:30:00.
            val minutes = currentMinute / 10 * 10
            dateStart.set(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DATE), currentHourOfDay, minutes, 0)
            dateEnd.set(year, month, dayOfMonth, currentHourOfDay, minutes, 0)
        } else {
            // in other cases, the time interval is the whole day
            dateStart.set(year, month, dayOfMonth, 0, 0, 0)
            // For a past day, the window runs from 00:00:00 to 23:59:59 of that day.
            dateEnd.set(year, month, dayOfMonth, 23, 59, 59)
        }

        val dialogStartDate = SimpleDateFormat.getDateTimeInstance().format(dateStart.time)
        val dialogEndDate = SimpleDateFormat.getDateTimeInstance().format(dateEnd.time)
        logger.debug("Selecting dates: [start] $dialogStartDate , [stop] $dialogEndDate")
        return Pair(dateStart, dateEnd)
    }

    private fun showDatePicker() {
        // Reopens on the day of the last loaded window, or today before the first load.
        val calendar = if (selectedDate != null) selectedDate!! else Calendar.getInstance()
        with(
            DatePickerDialog(
                this,
                this,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            )
        ) {
            // Days after the current moment cannot be chosen.
            datePicker.maxDate = Calendar.getInstance().timeInMillis
            this.show()
        }
    }
}
