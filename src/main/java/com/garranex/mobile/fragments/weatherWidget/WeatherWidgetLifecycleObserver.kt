/*
 * Clears the activity-scoped weather widget cache when the observed lifecycle reaches ON_STOP, so
 * cached house weather is dropped on going to the background.
 */
package com.garranex.mobile.fragments.weatherWidget

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ViewModelProviders

class WeatherWidgetLifecycleObserver(fragmentActivity: FragmentActivity) : LifecycleObserver {
    /**
     * Resolved lazily on the first stop, so it is the same instance other callers get for this
     * activity.
     */
    private val weatherWidgetViewModel: WeatherWidgetViewModel by lazy {
        ViewModelProviders.of(fragmentActivity)[WeatherWidgetViewModel::class.java]
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onEnterBackground() {
        weatherWidgetViewModel.clear()
    }
}
