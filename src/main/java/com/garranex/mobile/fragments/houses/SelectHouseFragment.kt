/*
 * Shows the current house's name and a notification badge in a header, and opens either a house
 * picker or the house's notifications dialog when tapped. The two LiveData observers are attached
 * in onVisibleToUser and detached in onPause, so the name and badge only follow stateViewModel
 * while the fragment is visible. The ring button does not use the observers: it reads the latest
 * LiveData values at click time. When there is no house or no notifications for it, it shows a
 * tooltip instead of the dialog.
 */
package com.garranex.mobile.fragments.houses

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import com.garranex.mobile.R
import com.garranex.mobile.core.api.models.house.HouseModel
import com.garranex.mobile.core.api.models.house.notifications.NotificationAggregate
import com.garranex.mobile.core.api.models.house.notifications.distinctCountString
import com.garranex.mobile.fragments.houses.notificationsDialogs.NotificationsDialogFragmentForHouse
import com.garranex.mobile.view.components.TermaFragment
import com.garranex.mobile.view.components.TooltipHelper
import kotlin.reflect.KClass

class SelectHouseFragment : TermaFragment<SelectHouseFragment>() {
    override val className: KClass<SelectHouseFragment> = SelectHouseFragment::class
    override val viewIdentifier: Int = R.layout.fragment_house_header
    override var navigationId: Int? = null

    /**
     * Registration is paired with removal in onPause, so the observers below can assume the
     * fragment's view exists while they run.
     */
    override fun onVisibleToUser() {
        stateViewModel.currentHouse.observe(this, houseObserver)
        stateViewModel.notifications.observe(this, notificationsObserver)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val defaultView = inflater.inflate(viewIdentifier, container, false)

        defaultView
            .findViewById<RelativeLayout>(R.id.select_house_fragment_container)
            .setOnClickListener { onHeaderClick() }

        defaultView
            .findViewById<ImageButton>(R.id.house_notifications_ring_button)
            .setOnClickListener {
                // The clicked view `it` becomes the tooltip anchor. The lambda only runs when
                // onNotificationsRingClicked finds nothing to show.
                onNotificationsRingClicked {
                    val tooltipHelper = TooltipHelper()
                    tooltipHelper.show(
                        getString(R.string.no_notifications),
                        it,
                        context!!,
                        5
                    )
                }
            }

        return defaultView
    }

    override fun onPause() {
        super.onPause()
        // Undoes onVisibleToUser, so name and badge updates stop until the fragment becomes
        // visible again.
        stateViewModel.currentHouse.removeObserver(houseObserver)
        stateViewModel.notifications.removeObserver(notificationsObserver)
    }

    private fun onHeaderClick() {
        SelectHouseDialogFragment().show(requireFragmentManager(), this::class.qualifiedName)
    }

    private fun onNotificationsRingClicked(showNoNotificationTooltip: () -> Unit) {
        val notifications = stateViewModel.notifications.value
        val house = stateViewModel.currentHouse.value

        // A null aggregate makes `notifications?.forHouse()` null, which isNullOrEmpty treats like
        // an empty list. Both cases, and a missing house, end in the tooltip.
        if (house == null || notifications?.forHouse().isNullOrEmpty()) {
            showNoNotificationTooltip()
            return
        }

        // The `!!` holds because the check above already returned for a null aggregate. This
        // dialog goes on childFragmentManager, while the house picker uses requireFragmentManager.
        NotificationsDialogFragmentForHouse(house.identifier, notifications!!.forHouse()).show(
            childFragmentManager, this::class.qualifiedName
        )
    }

    private val houseObserver = Observer<HouseModel> {
        view!!.findViewById<TextView>(R.id.house_name).text = it?.name
    }

    private val notificationsObserver = Observer<NotificationAggregate> {
        drawNotificationsBadge(it)
    }

    /**
     * A non-empty list sets the badge text from distinctCountString and shows it. An empty list
     * only hides the badge and leaves the old text in place.
     */
    private fun drawNotificationsBadge(notificationsAggregate: NotificationAggregate) {
        if (notificationsAggregate.forHouse().any()) {
            view!!.findViewById<TextView>(
                R.id.house_notifications_number_badge
            ).text = notificationsAggregate.forHouse().distinctCountString
            view!!.findViewById<TextView>(
                R.id.house_notifications_number_badge
            ).visibility = View.VISIBLE
        } else {
            view!!.findViewById<TextView>(
                R.id.house_notifications_number_badge
            ).visibility = View.GONE
        }
    }
}
