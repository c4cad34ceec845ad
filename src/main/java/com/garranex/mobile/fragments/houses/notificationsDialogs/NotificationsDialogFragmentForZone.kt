/*
 * Shows the base notifications dialog for one zone, selected through forZone. The zone model is
 * stored in the saved-state bundle as a JSON string and parsed back in onCreate, where the
 * selector is rebuilt around the restored zone.
 */
package com.garranex.mobile.fragments.houses.notificationsDialogs

import android.os.Bundle
import com.garranex.mobile.core.api.models.house.HouseZoneModel
import com.garranex.mobile.core.api.models.house.notifications.Notification
import com.garranex.mobile.core.api.models.schedule.Schedule
import com.garranex.mobile.core.providers.extensions.JsonConvert

internal class NotificationsDialogFragmentForZone(houseId: String, notifications: List<Notification>, private var zone: HouseZoneModel) : NotificationsDialogFragment(
    houseId, notifications, { it.forZone(zone) }
) {
    // Used when Android recreates the fragment; the placeholder zone of empty strings and zero
    // values is replaced from saved state.
    @Suppress("unused")
    constructor() : this("", ArrayList(), HouseZoneModel("", "", ArrayList(), false, 0.0, 0.0, null, Schedule.empty()))

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString("houseId", houseId)
        outState.putString("zone", JsonConvert.serialize(zone))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState != null) {
            // Restoring houseId
            savedInstanceState.getString("houseId").also {
                if (!it.isNullOrBlank())
                    houseId = it
            }

            // Restoring zone and observer selector
            savedInstanceState.getString("zone").also {
                if (!it.isNullOrBlank()) {
                    zone = JsonConvert.deserialize<HouseZoneModel>(it)

                    // The selector given in the constructor captured the constructor's zone
                    // parameter, so without this it would keep filtering by the placeholder zone.
                    observerSelector = {
                        it.forZone(zone)
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
