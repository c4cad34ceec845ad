package com.garranex.mobile

import android.widget.EditText
import com.garranex.mobile.core.api.GarraNexClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * cameraZoom may be null and is passed unchanged to setMarker.
 */
internal suspend fun CreateHouseLocalizationActivity.performReverseGeoCoding(latitude: Double, longitude: Double, cameraZoom: Float? = null) {
    try {
        val reGeocoding = GarraNexClient.locationService.performReverseGeoCoding(latitude, longitude)

        // Views are written only on the main thread; if the lookup throws, none of the three
        // fields change.
        withContext(Dispatchers.Main) {
            findViewById<EditText>(R.id.house_localization_street).setInputText(this@performReverseGeoCoding, reGeocoding.street)
            findViewById<EditText>(R.id.house_localization_city).setInputText(this@performReverseGeoCoding, reGeocoding.city)
            findViewById<EditText>(R.id.house_localization_country).setInputText(this@performReverseGeoCoding, reGeocoding.country)
        }
    } catch (exception: Throwable) {
        // Geocoding failures are ignored.
    }

    // The marker is placed whether or not the lookup succeeded.
    withContext(Dispatchers.Main) {
        setMarker(latitude, longitude, cameraZoom)
    }
}

/**
 * Fills an input without triggering forward geocoding: the field's flag in owner is set, so the
 * debounced text change that follows is consumed.
 */
internal fun EditText.setInputText(owner: CreateHouseLocalizationActivity, text: String) {
    setText(text)
    error = null
    owner.inputSetByCodeFlags[this] = true
}
