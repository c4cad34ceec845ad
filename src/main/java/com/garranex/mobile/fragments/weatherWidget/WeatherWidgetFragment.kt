/*
 * Shows the current weather for the selected house in a small widget. When the widget becomes
 * visible, it observes the shared current-house LiveData and sends each non-null house to
 * setWeatherInfo, which cancels any earlier update and starts a new one on uiScope. That update
 * first looks for cached data in the activity-scoped WeatherWidgetViewModel. If there is none, it
 * shows a placeholder and fetches the weather on the IO dispatcher through
 * tryGetCurrentWeatherForecast, then caches the result. The observer is added in onVisibleToUser
 * and removed in onPause.
 */
package com.garranex.mobile.fragments.weatherWidget

import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.garranex.mobile.App
import com.garranex.mobile.R
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.internal.requests.location.WeatherIcon
import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.localization.ITemperatureProvider
import com.garranex.mobile.core.providers.http.HttpClientConnector
import com.garranex.mobile.view.components.TermaFragment
import com.garranex.mobile.view.components.TooltipHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.kodein.di.generic.instance

class WeatherWidgetFragment : TermaFragment<WeatherWidgetFragment>() {

    override val viewIdentifier = R.layout.weather

    /**
     * Scoped to the activity, so cached weather per house outlives this fragment's view and can be
     * reused when it is recreated.
     */
    private val weatherWidgetViewModel: WeatherWidgetViewModel by lazy {
        ViewModelProviders.of(requireActivity()).get(WeatherWidgetViewModel::class.java)
    }

    /**
     * Created lazily from the activity, then added to App's lifecycle observers each time the
     * widget becomes visible.
     */
    private val weatherWidgetLifecycleObserver: WeatherWidgetLifecycleObserver by lazy {
        WeatherWidgetLifecycleObserver(requireActivity())
    }
    override val className = WeatherWidgetFragment::class
    override val navigationId: Int? = null

    private val temperatureProvider: ITemperatureProvider by ServiceProvider.fetch.instance()

    /**
     * Holds the running update so that a newer house change can cancel it before it writes a stale
     * house's data into the views.
     */
    private var weatherJob: Job? = null

    /**
     * Besides observing, it applies the current house value directly, so the widget fills in
     * without waiting for a change.
     */
    override fun onVisibleToUser() {
        App.addLifecycleObserver(weatherWidgetLifecycleObserver)
        stateViewModel.currentHouse.observe(this, observer)
        setWeatherInfo(stateViewModel.currentHouse.value)
    }

    /**
     * Pairs with onVisibleToUser: the observer is removed here and added again when the widget is
     * next visible.
     */
    override fun onPause() {
        super.onPause()
        stateViewModel.currentHouse.removeObserver(observer)
    }

    /**
     * Null emissions are ignored, so the last shown weather stays on screen.
     */
    val observer = Observer<HouseModel> { house ->

        if (house != null) {
            logger.debug("Reload weather..")
            setWeatherInfo(house)
        }
    }

    private fun setWeatherInfo(house: HouseModel?) {
        if (house == null)
            return

        weatherJob?.cancel()
        weatherJob = uiScope.launch {
            // This click handler is set again on every update; it opens the weather credit page in
            // a browser.
            view!!.findViewById<ImageView>(R.id.weather_api).setOnClickListener {
                val webpage: Uri = Uri.parse("https://darksky.net/poweredby")
                val intent = Intent(Intent.ACTION_VIEW, webpage)
                startActivity(intent)
            }

            // Cache hit: the stored data is shown and the disabled overlay is hidden, with no
            // network call.
            if (weatherWidgetViewModel.isWeatherSetForHouse(house.identifier)) {
                val weatherData = weatherWidgetViewModel.getWeatherForHouse(house.identifier)
                view!!.findViewById<ImageView>(R.id.weather_icon)
                    .setImageResource(getWeatherIconImage(weatherData.icon))
                view!!.findViewById<TextView>(R.id.weather_temperature).text =
                    getTemperatureText(weatherData.temperature)
                view!!.findViewById<View>(R.id.weather_disabled_layout).visibility =
                    View.GONE

            } else {
                // Cache miss: an overlay plus a "--" placeholder with the unit and the none icon
                // stay visible until a fetch succeeds.
                view!!.findViewById<View>(R.id.weather_disabled_layout).visibility =
                    View.VISIBLE
                view!!.findViewById<TextView>(R.id.weather_temperature).text =
                    "-- " + temperatureProvider.unitName
                view!!.findViewById<ImageView>(R.id.weather_icon)
                    .setImageResource(getWeatherIconImage(WeatherIcon.none))
                try {
                    // Without a set location, tapping the overlay explains that no address is set,
                    // and the update ends with the placeholder still shown.
                    if (house.location?.isLocationSet() != true) {
                        withContext(Dispatchers.Main) {
                            view!!.findViewById<View>(R.id.weather_disabled_layout)
                                .setOnClickListener { v ->
                                    TooltipHelper().show(
                                        getString(R.string.weather_header_no_address),
                                        v,
                                        context!!,
                                        Gravity.BOTTOM
                                    )
                                }
                        }
                        return@launch
                    }

                    // On success the views are updated and the data is cached by house identifier,
                    // so the next update for this house takes the cache branch.
                    val weatherData = tryGetCurrentWeatherForecast(house)
                    if (weatherData != null) {
                        view!!.findViewById<View>(R.id.weather_disabled_layout).visibility =
                            View.GONE
                        view!!.findViewById<ImageView>(R.id.weather_icon)
                            .setImageResource(getWeatherIconImage(weatherData.icon))
                        view!!.findViewById<TextView>(R.id.weather_temperature).text =
                            getTemperatureText(weatherData.temperature)
                        weatherWidgetViewModel.setWeatherForHouse(
                            house.identifier,
                            weatherData
                        )
                    } else {
                        // A null result covers no connection, a failed request and a missing
                        // temperature; the tooltip reports the no-network message.
                        withContext(Dispatchers.Main) {
                            view!!.findViewById<View>(R.id.weather_disabled_layout)
                                .setOnClickListener { v ->
                                    TooltipHelper().show(
                                        getString(R.string.weather_header_no_net),
                                        v,
                                        context!!,
                                        Gravity.BOTTOM
                                    )
                                }
                        }

                    }
                } catch (t: Throwable) {
                    // This catch takes any Throwable, including the CancellationException thrown
                    // when weatherJob is cancelled during withContext.
                    logger.debug("Failed to fetch weather info...")
                }
            }
        }
    }

    /**
     * Returns null when there is no internet, the request is unsuccessful, the temperature is
     * null, or anything throws, such as a null location, latitude or longitude hitting !!.
     */
    private suspend fun tryGetCurrentWeatherForecast(house: HouseModel): HouseWeatherData? {
        logger.debug("Updating weather forecast for house ${house.name} [${house.identifier}]")
        try {
            val location = house.location!!
            // Connectivity is checked on the IO dispatcher before the request, so an offline
            // device returns early without calling the location service.
            val hasInternetConnected =
                withContext(Dispatchers.IO) { HttpClientConnector.hasInternetConnected() }
            if (!hasInternetConnected)
                return null

            val result = withContext(Dispatchers.IO) {
                GarraNexClient.locationService.getCurrentWeather(location.latitude!!, location.longitude!!)
            }
            // For example, a successful result with temperature 21.3 yields HouseWeatherData(21.3,
            // icon), while a successful result with a null temperature yields null.
            result.temperature.let {
                return if (result.isSuccessful && it != null) HouseWeatherData(it, result.icon) else null
            }
        } catch (t: Throwable) {
            // any failure means no weather data
        }
        return null

    }

    /**
     * The stored temperature is converted to the user's unit, then rounded with Math.rint, which
     * rounds halves to even: 21.5 gives "22" and 22.5 also gives "22", followed by the unit name.
     */
    private fun getTemperatureText(temperature: Double): String {
        var temp = temperatureProvider.denormalize(temperature)
        return "${Math.rint(temp).toInt()} ${temperatureProvider.unitName}"
    }

    /**
     * The when is exhaustive, so a new WeatherIcon value will not compile until it is mapped; none
     * shares the partly cloudy day drawable.
     */
    private fun getWeatherIconImage(icon: WeatherIcon): Int {
        return when (icon) {
            WeatherIcon.clear_day_2 -> R.drawable.clear_day
            WeatherIcon.clear_night_2 -> R.drawable.clear_night
            WeatherIcon.rain -> R.drawable.rain
            WeatherIcon.snow -> R.drawable.snow
            WeatherIcon.sleet -> R.drawable.sleet
            WeatherIcon.wind -> R.drawable.wind
            WeatherIcon.fog -> R.drawable.fog
            WeatherIcon.cloudy -> R.drawable.cloudy
            WeatherIcon.partly_cloudy_day_2 -> R.drawable.partly_cloudy_day
            WeatherIcon.partly_cloudy_night_2 -> R.drawable.partly_cloudy_night
            WeatherIcon.hail -> R.drawable.hail
            WeatherIcon.thunderstorm -> R.drawable.thunderstorm
            WeatherIcon.tornado -> R.drawable.tornado
            WeatherIcon.none -> R.drawable.partly_cloudy_day
        }
    }
}
