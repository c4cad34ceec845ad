/*
 * Shows the base notifications dialog for a whole house, using a selector that calls forHouse.
 * Only the house id is kept across recreation: it is written in onSaveInstanceState and read back
 * in onCreate.
 */
package com.garranex.mobile.fragments.houses.notificationsDialogs

import android.os.Bundle
import com.garranex.mobile.core.api.models.house.notifications.Notification

internal class NotificationsDialogFragmentForHouse(houseId: String, notifications: List<Notification>) : NotificationsDialogFragment(houseId, notifications, {
    it.forHouse()
}) {
    @Suppress("unused")
    constructor() : this("", ArrayList())

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString("houseId", houseId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState != null) {
            // Restoring houseId
            savedInstanceState.getString("houseId").also {
                // A missing or blank saved id leaves the current value in place, such as the empty
                // one from the no-arg constructor.
                if (!it.isNullOrBlank())
                    houseId = it
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
