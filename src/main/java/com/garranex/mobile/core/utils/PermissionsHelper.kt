/*
 * Checks and requests Android location permissions, and asks Google Play services whether the
 * device settings satisfy a LocationRequest. The request methods either launch a system dialog or,
 * when a rationale should be shown first, only call the caller's callback so the caller can
 * explain and try again. Results arrive later in the Activity or Fragment that was passed in,
 * under the request codes declared here. The Activity and Fragment overloads differ in where those
 * results are delivered.
 */
package com.garranex.mobile.core.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.garranex.mobile.core.providers.common.container.ServiceProvider
import com.garranex.mobile.core.providers.common.logging.loggers.ILogger

object PermissionsHelper {
    private val logger: ILogger = ServiceProvider.getLogger(PermissionsHelper::class)
    /**
     * Requests before Android 11 also include background location, but the granted check below
     * looks only at fine and coarse.
     */
    private val locationPermission2Ask = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION
    )
    /**
     * Holds only fine and coarse location; the granted check and the rationale loops both walk
     * this list.
     */
    private val locationPermission2Check = listOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    /**
     * The system hands these codes back with each result, so callers match them in
     * onRequestPermissionsResult and onActivityResult; REQUEST_CHECK_SETTINGS is only a default
     * that each call can override.
     */
    const val REQUEST_CHECK_SETTINGS = 554
    const val REQUEST_ACCESS_FINE_LOCATION = 555
    const val REQUEST_LOCATION_PERMISSIONS = 556

    fun isAccessFineLocationGranted(ctx: Context): Boolean {
        val result = ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
        return result == PackageManager.PERMISSION_GRANTED
    }

    /**
     * No rationale is needed on a first request and also after a permanent denial, so in both
     * cases the dialog is launched. Otherwise only shouldAskCallback runs and no request is made,
     * so the caller must explain and call again.
     */
    fun requestAccessFineLocation(activity: Activity, shouldAskCallback: () -> Unit) {
        if (!ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        ) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                REQUEST_ACCESS_FINE_LOCATION
            )
            return
        }
        shouldAskCallback.invoke()
    }

    /**
     * True only when every listed permission is granted; none stops at the first check that is not
     * PERMISSION_GRANTED, so with fine granted and coarse denied the result is false.
     */
    fun isAccessLocationsGranted(ctx: Context): Boolean {
        return locationPermission2Check.none { permission ->
            val result = ActivityCompat.checkSelfPermission(ctx, permission)
            logger.debug("isAccessLocationsGranted($permission) result - $result")

            result != PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Stops at the first denied permission that needs a rationale. Otherwise all three
     * permissions, including background, are requested in one call; from Android 11 on, only
     * fine and coarse are requested.
     */
    fun requestAccessLocations(activity: Activity, shouldAskCallback: () -> Unit) {
        for (permission in locationPermission2Check) {
            val result = ActivityCompat.checkSelfPermission(activity, permission)
            logger.debug("requestAccessLocations($permission) result - $result")
            // Granted permissions are skipped, so if both are already granted the loop falls
            // through and the request below is still issued.
            if (result == PackageManager.PERMISSION_DENIED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    shouldAskCallback.invoke()
                    return
                }
            }
        }

        ActivityCompat.requestPermissions(
            activity,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) locationPermission2Check.toTypedArray() else locationPermission2Ask,
            REQUEST_LOCATION_PERMISSIONS
        )
    }

    /**
     * Follows the same checks as the Activity overload, but uses the Fragment's own rationale
     * check and request, so the result reaches this Fragment's onRequestPermissionsResult;
     * requireContext throws if the fragment is detached.
     */
    fun requestAccessLocations(fragment: Fragment, shouldAskCallback: () -> Unit) {
        for (permission in locationPermission2Check) {
            val result = ActivityCompat.checkSelfPermission(fragment.requireContext(), permission)

            logger.debug("requestAccessLocations($permission) result - $result")
            if (result == PackageManager.PERMISSION_DENIED &&
                fragment.shouldShowRequestPermissionRationale(permission)
            ) {
                shouldAskCallback.invoke()
                return
            }
        }

        fragment.requestPermissions(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) locationPermission2Check.toTypedArray() else locationPermission2Ask,
            REQUEST_LOCATION_PERMISSIONS
        )
    }

    /**
     * onSuccessAction runs when the settings already satisfy locationRequest. A resolvable failure
     * either proceeds or opens the system dialog, whose answer returns to this Activity under
     * requestCode. Any other failure ends quietly, without calling onSuccessAction.
     */
    fun requestForLocationSettingEnabling(
        activity: Activity,
        locationRequest: LocationRequest,
        onSuccessAction: () -> Unit,
        requestCode: Int = REQUEST_CHECK_SETTINGS,
    ) {
        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
        LocationServices.getSettingsClient(activity)
            .checkLocationSettings(builder.build())
            .addOnSuccessListener { onSuccessAction() }
            .addOnFailureListener { exception: Exception ->
                if (exception is ResolvableApiException) {
                    try {
                        // If the location toggle is already on, onSuccessAction runs without
                        // showing the dialog, even though the settings check reported a resolvable
                        // mismatch.
                        if (isLocationSettingEnabled(activity)) {
                            onSuccessAction()
                        } else {
                            exception.startResolutionForResult(activity, requestCode)
                        }
                    } catch (ignored: IntentSender.SendIntentException) {
                    }
                }
            }
    }

    /**
     * Reports only whether location is switched on, not whether it is permitted. From API 28 it
     * asks LocationManager; below that it reads LOCATION_MODE, where 0 means off, so any other
     * mode counts as enabled.
     */
    fun isLocationSettingEnabled(activity: Activity): Boolean {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val locationManager = activity.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                return locationManager.isLocationEnabled
            } else {
                @Suppress("DEPRECATION")
                return Settings.Secure.getInt(activity.contentResolver, Settings.Secure.LOCATION_MODE) > 0
            }
        } catch (e: Throwable) {
            // Any failure while reading the state is reported as disabled.
            return false
        }
    }

    /**
     * The fragment must be attached, since context!! throws otherwise. Unlike the Activity
     * overload, it starts the resolution without consulting isLocationSettingEnabled.
     */
    fun requestForLocationSettingEnabling(
        fragment: Fragment,
        locationRequest: LocationRequest,
        onSuccessAction: () -> Unit,
        requestCode: Int = REQUEST_CHECK_SETTINGS,
    ) {
        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
        LocationServices.getSettingsClient(fragment.context!!)
            .checkLocationSettings(builder.build())
            .addOnSuccessListener { onSuccessAction() }
            .addOnFailureListener { exception: Exception ->
                if (exception is ResolvableApiException) {
                    try {
                        // Launching through the Fragment sends the dialog result to this
                        // Fragment's onActivityResult with requestCode; the nulls and zeros pass
                        // no fill-in intent, no flag changes and no options.
                        fragment.startIntentSenderForResult(
                            exception.resolution.intentSender,
                            requestCode,
                            null,
                            0,
                            0,
                            0,
                            null
                        )
                    } catch (ignored: IntentSender.SendIntentException) {
                    }
                }
            }
    }

}
