/*
 * Lets the user set a house's address and map position, either while creating a house or while
 * editing one, depending on a boolean intent extra read into Ctx. Three address fields feed
 * validation, a debounced forward-geocoding lookup and the final request. Map taps
 * reverse-geocode, and the my-location button runs a permission, settings and fused-location chain
 * that ends in a short burst of updates and a last-location read. setMarker keeps the shared
 * location pair in step with the marker; that pair plus the field texts form the create or update
 * request sent through GarraNexClient's house service.
 */
package com.garranex.mobile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.jakewharton.rxbinding.widget.RxTextView
import com.garranex.mobile.core.api.GarraNexClient
import com.garranex.mobile.core.api.internal.requests.house.info.UpdateHouseInfoRequest
import com.garranex.mobile.core.api.internal.requests.house.modifications.topology.CreateHouseRequest
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.extensions.DateTime
import com.garranex.mobile.core.utils.InputValidators
import com.garranex.mobile.core.utils.PermissionsHelper
import com.garranex.mobile.core.utils.toText
import com.garranex.mobile.core.validators.IValidator
import com.garranex.mobile.view.components.AnimationHelper
import com.garranex.mobile.view.components.TermaActivity
import com.garranex.mobile.view.components.common.hookUiValidatorEvents
import com.garranex.mobile.view.components.common.onCallback
import com.garranex.mobile.view.components.common.services.ToastService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.kodein.di.generic.instance
import java.util.concurrent.TimeUnit

/**
 * Screen for entering a house address and map position, used both for a new house and for editing
 * an existing one.
 */
class CreateHouseLocalizationActivity : TermaActivity<CreateHouseLocalizationActivity>(), OnMapReadyCallback {
    override val viewIdentifier = R.layout.activity_create_house_localization
    override val className = CreateHouseLocalizationActivity::class

    lateinit var mMap: GoogleMap

    lateinit var context: Ctx

    /**
     * Snapshot of the launching intent's extras. A missing string extra gives null, except
     * houseName, which falls back to an empty string; a missing edition flag means creation mode.
     */
    class Ctx(intent: Intent) {
        val houseName = intent.getStringExtra("HOUSE_NAME_EXTRAS") ?: ""

        val houseLocalizationEditionMode =
            intent.getBooleanExtra("HOUSE_LOCALIZATION_EDITION", false)

        val houseLocalizationEditionModeCountry =
            intent.getStringExtra("HOUSE_LOCALIZATION_EDITION_COUNTRY")

        val houseLocalizationEditionModeCity =
            intent.getStringExtra("HOUSE_LOCALIZATION_EDITION_CITY")

        val houseLocalizationEditionModeStreet =
            intent.getStringExtra("HOUSE_LOCALIZATION_EDITION_STREET")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Ctx is built from the intent before anything reads the edition flag, so the debug line
        // and onBackPressed see the launch mode.
        context = Ctx(intent)
        logger.debug("onCreate:edit:${context.houseLocalizationEditionMode}")
        locationClient = LocationServices.getFusedLocationProviderClient(this)
        // Every field starts flagged true, so the first debounced text event from each field is
        // consumed without triggering geocoding; see addForwardGeocodingActionWithDebounce.
        inputSetByCodeFlags = mutableMapOf(
            findViewById<EditText>(R.id.house_localization_street) to true,
            findViewById<EditText>(R.id.house_localization_city) to true,
            findViewById<EditText>(R.id.house_localization_country) to true
        )
        val mapFragment = supportFragmentManager
            .findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
    }

    override fun onPause() {
        super.onPause()
        // Stops any fused-location burst still running when the screen leaves the foreground, so
        // updates do not keep arriving in the background.
        stopLocationUpdates()
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() {
        // When editing, back simply returns to the caller. When creating, it reopens
        // CreateHouseActivity and finishes this one, so this screen does not stay underneath.
        if (context.houseLocalizationEditionMode) super.onBackPressed()
        else {
            startActivity(Intent(this, CreateHouseActivity::class.java))
            finish()
        }
    }

    /**
     * Latitude and longitude of the last marker placed through setMarker. Both stay null until a
     * marker is set, and then travel into the request unchanged.
     */
    var location: Pair<Double?, Double?> = Pair(null, null)
    private val validator: IValidator<CreateHouseRequest> by ServiceProvider.fetch.instance()
    private lateinit var locationClient: FusedLocationProviderClient
    /**
     * High-accuracy updates every 300 ms, accepting them as often as every 100 ms. The request is
     * used only during the two-second burst in updateLocation and when asking the user to enable
     * location settings.
     */
    private val locationRequest: LocationRequest = LocationRequest.create()
        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        .setInterval(300)
        .setFastestInterval(100)
    private val locationCallback: LocationCallback = LocationUpdateCallback()

    /**
     * Per field: true means the next debounced text change came from code and must not trigger
     * geocoding.
     */
    internal lateinit var inputSetByCodeFlags: MutableMap<EditText, Boolean>

    override fun initializeUiComponents() {
        super.initializeUiComponents()
        // context is rebuilt here so this method can read the edition flags whatever the order in
        // which onCreate's assignment runs relative to it.
        context = Ctx(intent)
        logger.debug("initializeUiComponents:edit:${context.houseLocalizationEditionMode}")
        // set underline to "skip"
        findViewById<TextView>(R.id.house_localization_skip_text)
            .setPaintFlags(
                /* flags = */ findViewById<TextView>(R.id.house_localization_skip_text)
                    .getPaintFlags() or Paint.UNDERLINE_TEXT_FLAG
            )

        // locate by my location button:
        findViewById<Button>(R.id.my_localization_button)
            .setOnClickListener { getMyLocation() }
        // edition flow:
        if (context.houseLocalizationEditionMode) {
            // A missing extra becomes an empty string, so the any-field-non-empty test below also
            // covers fields that were never sent.
            val country = context.houseLocalizationEditionModeCountry ?: ""
            val city = context.houseLocalizationEditionModeCity ?: ""
            val street = context.houseLocalizationEditionModeStreet ?: ""
            // UI:
            findViewById<EditText>(R.id.house_localization_country)
                .setText(country)
            findViewById<EditText>(R.id.house_localization_city)
                .setText(city)
            findViewById<EditText>(R.id.house_localization_street)
                .setText(street)
            findViewById<Button>(R.id.house_localization_next_button)
                .setText(R.string.create_house_location_set)
            // show marker:
            if (country.isNotEmpty() || city.isNotEmpty() || street.isNotEmpty())
                // Geocodes the prefilled address so an existing house opens with its marker
                // already on the map.
                launch { performForwardGeocoding(street, city, country) }
            // validation:
            findViewById<EditText>(R.id.house_localization_country)
                .hookUiValidatorEvents(country) {
                    // Each validator checks only its own field for display, but validateInput also
                    // repaints the next button from the state of all three fields.
                    validateInput(
                        context = this,
                        text = findViewById<EditText>(R.id.house_localization_country).toText(),
                        headerMessage = R.string.create_house_localization_country
                    )
                }
            findViewById<EditText>(R.id.house_localization_city)
                .hookUiValidatorEvents(city) {
                    validateInput(
                        context = this,
                        text = findViewById<EditText>(R.id.house_localization_city).toText(),
                        headerMessage = R.string.create_house_localization_city
                    )
                }
            findViewById<EditText>(R.id.house_localization_street)
                .hookUiValidatorEvents(street) {
                    validateInput(
                        context = this,
                        text = findViewById<EditText>(R.id.house_localization_street).toText(),
                        headerMessage = R.string.create_house_localization_street
                    )
                }
        }
        // creation flow:
        else {
            findViewById<EditText>(R.id.house_localization_country)
                .hookUiValidatorEvents {
                    validateInput(
                        context = this,
                        text = findViewById<EditText>(R.id.house_localization_country).toText(),
                        headerMessage = R.string.create_house_localization_country
                    )
                }
            findViewById<EditText>(R.id.house_localization_city)
                .hookUiValidatorEvents {
                    validateInput(
                        context = this,
                        text = findViewById<EditText>(R.id.house_localization_city).toText(),
                        headerMessage = R.string.create_house_localization_city
                    )
                }
            findViewById<EditText>(R.id.house_localization_street)
                .hookUiValidatorEvents {
                    validateInput(
                        context = this,
                        text = findViewById<EditText>(R.id.house_localization_street).toText(),
                        headerMessage = R.string.create_house_localization_street
                    )
                }
        }
        // subscribe editTexts forward-geocoding:
        addForwardGeocodingActionWithDebounce(findViewById<EditText>(R.id.house_localization_street))
        // Each field gets its own debounced subscription, and any one of them may trigger a lookup
        // built from all three field texts.
        addForwardGeocodingActionWithDebounce(findViewById<EditText>(R.id.house_localization_city))
        addForwardGeocodingActionWithDebounce(findViewById<EditText>(R.id.house_localization_country))
        // next:
        findViewById<Button>(R.id.house_localization_next_button).setOnClickListener {
            // validateLocation is called with notify true here, so a missing field is reported to
            // the user, and nothing is submitted.
            if (validateLocation(this, true)) launch {
                submitHouseLocationWithOverlay(this@CreateHouseLocalizationActivity)
            }
        }
        //skip
        findViewById<TextView>(R.id.house_localization_skip_text)
            .visibility = if (!context.houseLocalizationEditionMode) View.VISIBLE else View.GONE
        // skip text
        findViewById<TextView>(R.id.house_localization_skip_text)
            .setOnClickListener { launch { submitCreateHouseWithOverlay(this@CreateHouseLocalizationActivity) } }
        // enter manual data:
        findViewById<Button>(R.id.my_localization_manual_button)
            .setOnClickListener { setEnterMode(true) }
        // The address fields start hidden, even in edit mode after being filled, until the
        // manual-entry button shows them.
        setEnterMode(false)
    }

    /**
     * Toggles all three address fields together; the street line uses the inverted condition but
     * gives the same result as the other two.
     */
    private fun setEnterMode(visible: Boolean) {
        findViewById<EditText>(R.id.house_localization_country).visibility =
            if (visible) View.VISIBLE else View.GONE
        findViewById<EditText>(R.id.house_localization_city).visibility =
            if (visible) View.VISIBLE else View.GONE
        findViewById<EditText>(R.id.house_localization_street).visibility =
            if (!visible) View.GONE else View.VISIBLE
    }

    /**
     * With skipped true, every location field is null and the house is created with only its name
     * and the device time zone.
     */
    @Suppress("UNUSED_PARAMETER")
    internal suspend fun sendCreateHouseRequest(context: Context, skipped: Boolean) {
        val request = this.context
        val name = request.houseName
        val timeZone = DateTime.timeZone
        val lat =
            if (skipped) null
            else this.location.first
        val lng =
            if (skipped) null
            else this.location.second
        val street =
            if (skipped) null
            else findViewById<EditText>(R.id.house_localization_street).toText()
        val city =
            if (skipped) null
            else findViewById<EditText>(R.id.house_localization_city).toText()
        val country =
            if (skipped) null
            else findViewById<EditText>(R.id.house_localization_country).toText()
        val model = CreateHouseRequest(
            name = name,
            timeZone = timeZone,
            latitude = lat,
            longitude = lng,
            streetAddress = street,
            city = city,
            country = country
        )
        // On failed validation the activity stays open. The next screen only follows a successful
        // call.
        if (!validator.validate(this, model))
            return
        // createHouse runs on the calling coroutine's context, and only the follow-up overload
        // that takes the created house is moved to the main thread.
        val house = GarraNexClient.houseService.createHouse(model)
        withContext(Dispatchers.Main) {
            // This call resolves to the overload that receives the created house, not a recursive
            // call to this method.
            sendCreateHouseRequest(this@CreateHouseLocalizationActivity, house)
        }
    }

    @Suppress("UNUSED_PARAMETER")
    internal suspend fun updateHouseLocation(context: Context) {
        // Requires a current house; if getCurrentHouse returns null, the !! throws a
        // NullPointerException before any request is built.
        val houseId = GarraNexClient.houseService.getCurrentHouse()!!.identifier
        // Coordinates come from the last marker, not from the field text, so they may still be
        // null if no marker was ever placed.
        val lat = this.location.first
        val lng = this.location.second
        val street = findViewById<EditText>(R.id.house_localization_street).toText()
        val city = findViewById<EditText>(R.id.house_localization_city).toText()
        val country = findViewById<EditText>(R.id.house_localization_country).toText()
        val request =
            UpdateHouseInfoRequest(
                houseIdentifier = houseId,
                latitude = lat,
                longitude = lng,
                streetAddress = street,
                city = city,
                country = country
            )
        // No validator runs here; the fields were already checked by validateLocation when the
        // next button was pressed.
        GarraNexClient.houseService.updateHouseInfo(request)
        withContext(Dispatchers.Main) {
            // Calls the no-argument overload on the main thread once the update request has
            // completed.
            updateHouseLocation()
        }
    }

    /**
     * Returns whether this one field is filled. As a side effect, it sets the next button's look
     * from a silent check of all three fields. Example: country "Spain", city empty, street filled
     * gives true for the country field but the disabled drawable.
     */
    private fun validateInput(context: Context, text: String, headerMessage: Int): Boolean =
        InputValidators.required(context, text, headerMessage, false).also {
            val validLocation = validateLocation(context, false)
            findViewById<Button>(R.id.house_localization_next_button)
                .background = ContextCompat.getDrawable(
                this,
                if (validLocation) R.drawable.primary_color_rounded_shape_ripple
                else R.drawable.primary_disabled_color_rounded_shape_ripple
            )
        }

    /**
     * Checks country, then city, then street, and returns at the first failure. With notify true,
     * only that first missing field is reported; the later ones are never checked.
     */
    private fun validateLocation(context: Context, notify: Boolean): Boolean {
        if (!InputValidators.required(context, findViewById<EditText>(R.id.house_localization_country).toText(), R.string.create_house_localization_country, notify))
            return false
        if (!InputValidators.required(context, findViewById<EditText>(R.id.house_localization_city).toText(), R.string.create_house_localization_city, notify))
            return false
        if (!InputValidators.required(context, findViewById<EditText>(R.id.house_localization_street).toText(), R.string.create_house_localization_street, notify))
            return false
        return true
    }

    override fun onMapReady(googleMap: GoogleMap) {
        // mMap is assigned only here, so setMarker's isInitialized guard stays false until the map
        // is ready.
        mMap = googleMap
        // Add a marker in Sydney and move the camera
        val sydney = LatLng(-34.0, 151.0)
        // setMarker calls mMap.clear(), which removes this initial marker the first time a real
        // position is set.
        mMap.addMarker(MarkerOptions().position(sydney).title("Sydney"))
        mMap.moveCamera(CameraUpdateFactory.newLatLng(sydney))
        // Each tap starts its own reverse-geocoding coroutine, so quick successive taps may finish
        // in any order.
        mMap.setOnMapClickListener { latLng ->
            launch { reverseGeocodePosition(latLng) }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Continues the my-location chain after the permission dialog. Only the first grant result
        // is read; an empty array, as when the dialog is dismissed, leads to the Wi-Fi warning
        // toast.
        if (requestCode == PermissionsHelper.REQUEST_ACCESS_FINE_LOCATION)
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                PermissionsHelper.requestForLocationSettingEnabling(this, locationRequest, {
                    updateAndGetCurrentLocation()
                })
            else
                ToastService.toast(this,
                    getString(R.string.search_location_wifi_may_not_work))
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The warning appears only if the user declined and location is still off. If the result
        // is not OK but the setting is on anyway, the lookup still goes ahead.
        if (requestCode == PermissionsHelper.REQUEST_CHECK_SETTINGS)
            if (resultCode != Activity.RESULT_OK && !PermissionsHelper.isLocationSettingEnabled(this))
                ToastService.toast(this,
                    getString(R.string.search_location_wifi_may_not_work))
            else
                updateAndGetCurrentLocation()
    }

    private fun getMyLocation() {
        // Without fine-location permission, the request is started and the chain resumes in
        // onRequestPermissionsResult; PermissionsHelper decides when the toast lambda runs.
        if (!PermissionsHelper.isAccessFineLocationGranted(this))
            PermissionsHelper.requestAccessFineLocation(this) {
                ToastService.toast(this,
                    getString(R.string.search_location_wifi_may_not_work))
            }
        else
            PermissionsHelper.requestForLocationSettingEnabling(this, locationRequest, {
                updateAndGetCurrentLocation()
            })
    }

    private fun updateAndGetCurrentLocation() {
        updateLocation {
            // lastLocation is read only after the burst of updates, so it usually reflects a fresh
            // fix. It can still be null, for example with location switched off, which leads to
            // the settings toast.
            locationClient.lastLocation.addOnSuccessListener { location ->
                if (location != null)
                    launch { updateCurrentLocation(location) }
                else
                    runOnUiThread {
                        // The success listener is not guaranteed to run on the UI thread, so the
                        // toast is posted there.
                        ToastService.toast(this@CreateHouseLocalizationActivity,
                            getString(R.string.create_house_location_check_location_settings_mode))
                    }
            }
        }
    }

    private fun updateLocation(onLocationUpdatedAction: () -> Unit) {
        val layout = findViewById<FrameLayout>(R.id.progress_overlay)
        AnimationHelper.showLoadingScreen(layout)
        // Two seconds of active high-accuracy updates before lastLocation is read. With the 300 ms
        // interval, that allows roughly six fixes.
        val locationUpdateTimeInMs = 2000L
        launch {
            try {
                startLocationUpdates()
                delay(locationUpdateTimeInMs)
            } finally {
                stopLocationUpdates()
                AnimationHelper.hideLoadingScreen(layout)
                onLocationUpdatedAction()
            }
        }
    }

    private suspend fun performForwardGeocoding(street: String, city: String, country: String) {
        val layout = findViewById<FrameLayout>(R.id.progress_overlay)
        // The four-argument overload does the geocoding; it runs inside onCallback on the progress
        // overlay.
        layout.onCallback {
            performForwardGeocoding(street, city, country, this@CreateHouseLocalizationActivity)
        }
    }

    private fun startLocationUpdates() {
        // A null looper is passed to the fused client; the updates only warm up its last known
        // location, which is read later through lastLocation.
        locationClient.requestLocationUpdates(locationRequest, locationCallback, null)
    }

    private fun stopLocationUpdates() {
        locationClient.removeLocationUpdates(locationCallback)
    }

    /**
     * The marker is drawn only once onMapReady has run; without a map (no Google Play services)
     * only the stored location moves. Clearing first keeps a single marker. With no zoom given,
     * the current camera zoom is kept. The stored location always follows the last marker, not
     * the text in the fields.
     */
    internal fun setMarker(lat: Double, lng: Double, cameraZoom: Float? = null) {
        if (::mMap.isInitialized) {
            mMap.clear()
            val clicked = LatLng(lat, lng)
            mMap.addMarker(
                MarkerOptions()
                    .position(clicked)
            )
            // With no zoom given, the current zoom is kept. Example: a camera at 12f animates to
            // the new point and stays at 12f.
            val zoom = cameraZoom ?: mMap.cameraPosition.zoom
            val cameraUpdate = CameraUpdateFactory.newLatLngZoom(clicked, zoom)
            mMap.animateCamera(cameraUpdate)
        }
        // Passing both positional arguments to copy replaces both components, which is the same as
        // Pair(lat, lng).
        this@CreateHouseLocalizationActivity.location = this@CreateHouseLocalizationActivity.location.copy(
            lat, lng
        )
    }

    private fun addForwardGeocodingActionWithDebounce(editText: EditText) {
        // textChanges emits the current text when subscribed and then on every change. A debounce
        // of one second means only a value followed by a full second without typing reaches the
        // subscriber.
        RxTextView.textChanges(editText)
            .debounce(1, TimeUnit.SECONDS)
            .subscribe({ _ ->
                if (inputSetByCodeFlags[editText] == false) { //input change by user done
                    // The debounced value arrives off the main thread, and the views must be read
                    // on the UI thread.
                    runOnUiThread {
                        // The three branches all call locate, so in effect geocoding starts when
                        // any field is filled. Country is tested first only to short-circuit the
                        // other checks.
                        if (InputValidators.required(this, findViewById<EditText>(R.id.house_localization_country).toText(), R.string.create_house_localization_country, false))
                            locate()
                        else if (InputValidators.required(this, findViewById<EditText>(R.id.house_localization_city).toText(), R.string.create_house_localization_city, false))
                            locate()
                        else if (InputValidators.required(this, findViewById<EditText>(R.id.house_localization_street).toText(), R.string.create_house_localization_street, false))
                            locate()
                    }
                }
                else inputSetByCodeFlags[editText] = false
            }, { t ->
                // handle error
                val errorMessage = t.message
                // After an error the subscription terminates, so this field no longer triggers
                // geocoding for the rest of the activity's life.
                t.printStackTrace()
                logger.debug("Debounce subscription error. $errorMessage")
            })
    }

    private fun locate() {
        launch {
            // All three field texts are read inside the coroutine, at the moment it runs, rather
            // than when locate was called.
            val street = findViewById<EditText>(R.id.house_localization_street).toText()
            val city = findViewById<EditText>(R.id.house_localization_city).toText()
            val country = findViewById<EditText>(R.id.house_localization_country).toText()
            performForwardGeocoding(street, city, country)
        }
    }
}
