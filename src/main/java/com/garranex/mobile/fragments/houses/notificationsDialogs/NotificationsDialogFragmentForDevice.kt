/*
 * Shows the base notifications dialog narrowed to one device, using a selector that calls
 * forDevice with the device id. The house and device ids are written to the saved-state bundle and
 * read back in onCreate, where the selector is rebuilt.
 */
package com.garranex.mobile.fragments.houses.notificationsDialogs

import android.os.Bundle
import com.garranex.mobile.core.api.models.house.notifications.Notification

internal class NotificationsDialogFragmentForDevice(houseId: String, notifications: List<Notification>, private var deviceId: String) : NotificationsDialogFragment(
    houseId, notifications, { it.forDevice(deviceId) }
) {
    // Android recreates fragments through this no-arg constructor, so these blank values stand
    // until onCreate restores them.
    @Suppress("unused")
    constructor() : this("", ArrayList(), "")

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString("houseId", houseId)
        outState.putString("deviceId", deviceId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState != null) {
            // Restoring houseId
            savedInstanceState.getString("houseId").also {
                if (!it.isNullOrBlank())
                    houseId = it
            }

            // Restoring deviceId and observer selector
            savedInstanceState.getString("deviceId").also {
                if (!it.isNullOrBlank()) {
                    deviceId = it

                    // The constructor's selector captured the constructor parameter rather than
                    // this property, so it is replaced here to use the restored id.
                    observerSelector = {
                        it.forDevice(deviceId)
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
